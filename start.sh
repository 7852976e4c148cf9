#!/usr/bin/env bash
# Start command: runs the app under Robolectric with the replacement server from stubs/.
# Usage: ./start.sh [--land] [--activity NAME] STEP...   (see README)
set -euo pipefail
cd "$(dirname "$0")"
orientation=port; activity=MainActivity
while [ $# -gt 0 ]; do
    case "$1" in
        --land) orientation=land; shift ;;
        --activity) activity=$2; shift 2 ;;
        *) break ;;
    esac
done
steps=$(IFS='|'; echo "$*")
# A free port unless STUB_PORT names one, so that several start commands can run at once.
port=${STUB_PORT:-$(python3 -c 'import socket; s = socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')}
mkdir -p target && rm -rf target/stub && cp -r stubs/files target/stub
java stubs/StubServer.java "$port" target/stub > target/stub.log 2>&1 &
stub=$!
trap 'kill $stub 2>/dev/null' EXIT
mvn -q -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=false \
    -Dapp.activity="$activity" -Dapp.orientation="$orientation" -Dapp.steps="$steps" \
    -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" 2>&1 | grep -v '^\[0m' || true
