#!/usr/bin/env bash
# Installs MariaDB and Redis from Debian's packages when missing, starts both in the background,
# creates the database and users that config.properties names, and loads sql/schema.sql and the
# TABS stand-in (stubs/tabs.sql). Safe to run again.
set -euo pipefail
cd "$(dirname "$0")/.."

setting() { grep "^$1=" config.properties | head -n 1 | cut -d= -f2-; }

if ! command -v mariadbd >/dev/null || ! command -v redis-server >/dev/null; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server redis-server >/dev/null
fi

if ! mariadb-admin ping --silent >/dev/null 2>&1; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  (mariadbd-safe --max-connections=1000 >/dev/null 2>&1 &)
  for _ in $(seq 60); do mariadb-admin ping --silent >/dev/null 2>&1 && break; sleep 1; done
fi
if ! redis-cli ping >/dev/null 2>&1; then
  mkdir -p /var/lib/redis && redis-server --daemonize yes --bind 127.0.0.1 --dir /var/lib/redis >/dev/null
  for _ in $(seq 30); do redis-cli ping >/dev/null 2>&1 && break; sleep 1; done
fi

db_url=$(setting db.url)
db_name=${db_url##*/}
db_user=$(setting db.user)
db_pass=$(setting db.password)
tabs_user=$(setting DB_TABS_USER)
tabs_pass=$(setting DB_TABS_PASS)

mariadb <<SQL
CREATE DATABASE IF NOT EXISTS \`$db_name\`;
CREATE USER IF NOT EXISTS '$db_user'@'localhost' IDENTIFIED BY '$db_pass';
CREATE USER IF NOT EXISTS '$db_user'@'127.0.0.1' IDENTIFIED BY '$db_pass';
GRANT ALL ON \`$db_name\`.* TO '$db_user'@'localhost', '$db_user'@'127.0.0.1';
CREATE USER IF NOT EXISTS '$tabs_user'@'localhost' IDENTIFIED BY '$tabs_pass';
CREATE USER IF NOT EXISTS '$tabs_user'@'127.0.0.1' IDENTIFIED BY '$tabs_pass';
GRANT ALL ON TCS.* TO '$tabs_user'@'localhost', '$tabs_user'@'127.0.0.1';
SQL
mariadb "$db_name" < sql/schema.sql
mariadb < stubs/tabs.sql
echo "MariaDB and Redis are up; database $db_name loaded"
