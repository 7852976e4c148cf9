/*
 * Parses the update XML into a list of entries and picks the one with the highest version;
 * VersionChecker uses both in turn. Entries are Serializable, so one can be put in an Intent or
 * Bundle.
 */
package com.pridelin.update;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One entry of the update XML:
 * {@code <update><version name="1.1" url="http://.../app.apk" force="false"/></update>}.
 */
public class UpdateInfo implements Serializable {
    /**
     * Starts as "", but parse sets it from the name attribute, which is null when the attribute is
     * missing.
     */
    public String version = "";
    public String url;
    public boolean forceUpdate;

    public static List<UpdateInfo> parse(InputStream in) throws XmlPullParserException {
        List<UpdateInfo> list = new ArrayList<>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, "UTF-8");
        try {
            // Every <version> start tag anywhere in the document becomes an entry, whatever
            // element encloses it; other tags are passed over.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "version".equals(parser.getName())) {
                    UpdateInfo info = new UpdateInfo();
                    info.version = parser.getAttributeValue(null, "name");
                    info.url = parser.getAttributeValue(null, "url");
                    // A missing or unrecognised force value parses as false; only "true", in any
                    // letter case, gives true.
                    info.forceUpdate = Boolean.parseBoolean(parser.getAttributeValue(null, "force"));
                    list.add(info);
                }
            }
        } catch (IOException e) {
            // Read errors are rethrown as the parser's own exception type, so callers handle a
            // single checked exception.
            throw new XmlPullParserException(e.toString());
        }
        return list;
    }

    /**
     * The entry with the highest version, or null when there is none.
     */
    public static UpdateInfo pick(List<UpdateInfo> list) {
        // Entries without a name are skipped. The comparison is strict, so among equal versions
        // the first in the document wins: for 1.9, 1.10 and 1.10, the first 1.10 is picked. An
        // empty list yields null.
        UpdateInfo best = null;
        for (UpdateInfo info : list) {
            if (info.version != null && (best == null || UpdateUtils.compareVersion(info.version, best.version) > 0)) {
                best = info;
            }
        }
        return best;
    }
}
