#!/usr/bin/env bash
# Builds the program and serves it in Jetty on localhost:8080, against PostgreSQL on this machine.
set -euo pipefail
cd "$(dirname "$0")/.."
scripts/db.sh
mvn -q -B install -DskipTests
exec mvn -B -f web/pom.xml jetty:run
