#!/usr/bin/env bash
# Builds everything and runs the tests against PostgreSQL on this machine.
set -euo pipefail
cd "$(dirname "$0")/.."
scripts/db.sh
mvn -B install
