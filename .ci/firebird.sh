#!/usr/bin/env bash
# Firebird 3 for the database logging (jeib.builtin.db) and its tests: installs Debian's
# firebird3.0-server if missing, lets Jaybird 2.2 log in (legacy authentication, WireCrypt
# Enabled), sets the legacy SYSDBA password, starts the server on 127.0.0.1:3050 and creates the
# database /var/lib/firebird/3.0/data/cbsdb.fdb with the schema, under the alias CBSDB. Safe to run
# again.
set -euo pipefail
cd "$(dirname "$0")/.."

CONF=/etc/firebird/3.0/firebird.conf
SECDB=/var/lib/firebird/3.0/system/security3.fdb
DB=/var/lib/firebird/3.0/data/cbsdb.fdb
ALIASES=/etc/firebird/3.0/databases.conf
SCHEMA=002_jeib/src/main/resources/jeib/builtin/db/cbsdb.sql
PASSWORD=masterkey

if [ ! -x /usr/sbin/fbguard ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq firebird3.0-server >/dev/null
fi

listening() { (exec 3<>/dev/tcp/127.0.0.1/3050) 2>/dev/null; }

# legacy authentication for Jaybird 2.2 (our lines replace earlier ones of the same keys)
if ! grep -q '^AuthServer = Legacy_Auth, Srp$' "$CONF"; then
  if listening; then /etc/init.d/firebird3.0 stop; fi
  sed -i -E '/^[[:space:]]*(AuthServer|UserManager|WireCrypt)[[:space:]]*=/d' "$CONF"
  printf '%s\n' 'AuthServer = Legacy_Auth, Srp' 'UserManager = Legacy_UserManager, Srp' \
    'WireCrypt = Enabled' >> "$CONF"
fi

if ! listening; then
  # the legacy SYSDBA, written into the security database directly (embedded, server stopped)
  echo "CREATE OR ALTER USER SYSDBA PASSWORD '$PASSWORD' USING PLUGIN Legacy_UserManager;" |
    runuser -u firebird -- isql-fb -q -user SYSDBA "$SECDB"
  /etc/init.d/firebird3.0 start
  for _ in $(seq 50); do listening && break; sleep 0.2; done
  listening || { echo "firebird did not start" >&2; exit 1; }
fi

# CBSDB, the default database of the pool (DBConst.DEFAULT_DBNAME; JEibMail's SQLn lines), is an
# alias of the server for this database
grep -q '^CBSDB[[:space:]]*=' "$ALIASES" || echo "CBSDB = $DB" >> "$ALIASES"

if [ ! -f "$DB" ]; then
  echo "CREATE DATABASE '127.0.0.1:$DB' USER 'SYSDBA' PASSWORD '$PASSWORD';" | isql-fb -q
  isql-fb -q -b -user SYSDBA -password "$PASSWORD" -i "$SCHEMA" "127.0.0.1:$DB" || { rm -f "$DB"; exit 1; }
fi
