#!/usr/bin/env bash
# Installs PostgreSQL from Debian's packages when missing, starts it, creates the platform
# database, (re)loads the schema and copies the setting templates to /tmp/workflow. Used by the start command, the test command and .ci/run.
set -euo pipefail
cd "$(dirname "$0")/.."
DB=${DB_NAME:-workflow}
DB_USER=${DB_USER:-workflow}
DB_PASSWORD=${DB_PASSWORD:-workflow}

if ! command -v pg_lsclusters >/dev/null 2>&1 || [ -z "$(ls /usr/lib/postgresql 2>/dev/null)" ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null
fi
version=$(ls /usr/lib/postgresql | sort -n | tail -n 1)
if ! pg_lsclusters -h | awk '{print $1" "$2}' | grep -qx "$version main"; then
    pg_createcluster "$version" main >/dev/null
fi
pg_ctlcluster "$version" main start 2>/dev/null || true
for i in $(seq 1 30); do
    su postgres -c "psql -qtAc 'select 1'" >/dev/null 2>&1 && break
    sleep 1
done

as_postgres() { su postgres -c "psql -v ON_ERROR_STOP=1 -qtAc \"$1\""; }
[ "$(as_postgres "select 1 from pg_roles where rolname='$DB_USER'")" = 1 ] ||
    as_postgres "create role $DB_USER login password '$DB_PASSWORD'"
[ "$(as_postgres "select 1 from pg_database where datname='$DB'")" = 1 ] ||
    as_postgres "create database $DB owner $DB_USER"

PGPASSWORD=$DB_PASSWORD PGOPTIONS="-c client_min_messages=warning" psql -v ON_ERROR_STOP=1 -q -h localhost -U "$DB_USER" -d "$DB" \
    -f web/src/main/resources/schema.sql
# The folder of the accounting import file and the templates the settings of Shark.conf name
mkdir -p /tmp/workflow/fk
cp -r web/src/main/webapp/WEB-INF/templates /tmp/workflow/
echo "PostgreSQL $version: database $DB ready on localhost:5432"
