#!/usr/bin/env bash
# The try harness: runs one job in-process and prints what comes back (see README).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B install -DskipTests >/dev/null
exec mvn -q -B -f web/pom.xml exec:java -Dexec.args="$*"
