#!/usr/bin/env bash
# Unpacks each AAR's classes into target/classes and runs aapt once over the app's and the AARs'
# resources: R classes into target/generated-sources/r, the resource package to target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")"
out=target/aar; rm -rf "$out"; mkdir -p "$out" target/classes target/generated-sources/r
res=(); pkgs=com.pridelin.update; n=0
IFS=: read -ra aars <<< "${1:-}"
for aar in "${aars[@]}"; do
    [ -f "$aar" ] || continue
    n=$((n + 1)); d="$out/$n"; mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d target/classes
    [ -d "$d/res" ] && res+=(-S "$d/res")
    if [ -s "$d/R.txt" ]; then
        pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/r --extra-packages "$pkgs" -F target/resources.ap_
