#!/bin/bash
# Starts the app on its stand-in host: builds, starts the update/error server (stubs/actualizaciones.js
# on 443, reached through stubs/hosts) and runs stubs.Ejemplo, which makes this machine the till on
# http://127.0.0.1:8080 until Ctrl-C.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile
mkdir -p target/descargas
echo '{"version":"1.17.76","path":"tablet.apk","size":0}' > target/descargas/android.json
node stubs/actualizaciones.js target/descargas target/actualizaciones.p12 &
servidor=$!
trap 'kill $servidor; pkill -f nodejs-project || true' EXIT
mvn -B test -Dtest=stubs.Ejemplo -Dsurefire.failIfNoSpecifiedTests=false
