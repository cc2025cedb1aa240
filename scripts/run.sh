#!/usr/bin/env bash
# Starts one of the programs with what it needs: MariaDB and Redis (scripts/setup.sh), the
# stand-in server of stubs/ in the background when it is not already up, then the main class
# given, e.g. scripts/run.sh com.cs.main.Main. Java options such as -Dconfig=FILE may come first.
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/setup.sh
[ -d target/lib ] || mvn -B -q -DskipTests package
cp="target/classes:target/lib/*"

port=$(grep '^WEBSERVICE_URL=' config.properties | sed -E 's#.*://[^:/]+:([0-9]+).*#\1#')
if ! (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; then
  nohup java -cp "$cp" standin.StandInServer > target/stand-in.log 2>&1 &
  for _ in $(seq 30); do (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && break; sleep 1; done
  echo "stand-in server started, its log: target/stand-in.log"
fi
exec java -cp "$cp" "$@"
