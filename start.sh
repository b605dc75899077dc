#!/usr/bin/env bash
# Starts the stand-ins from stubs/ and the app under Robolectric, pointed at them.
# Usage: bash start.sh ['STEP;STEP;...']   (steps: see README); screenshots go to launch-out/.
set -euo pipefail
cd "$(dirname "$0")"
key=$(python3 -c 'import json; print(json.load(open("stubs/owner.json"))["apikey"])')
python3 stubs/xtream.py --port 8081 & xtream=$!
python3 stubs/owner.py --port 8082 & owner=$!
trap 'kill $xtream $owner 2>/dev/null || true' EXIT
for port in 8081 8082; do
  for i in $(seq 100); do (: >/dev/tcp/127.0.0.1/$port) 2>/dev/null && break; sleep 0.1; done
  (: >/dev/tcp/127.0.0.1/$port) 2>/dev/null || { echo "stand-in on port $port did not start" >&2; exit 1; }
done
IFS=';'
mvn -q -B test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false \
  -Diptv.supabase.url=http://127.0.0.1:8082 -Diptv.supabase.key="$key" \
  -Diptv.codes.url=http://127.0.0.1:8082/codes.json \
  -Dlaunch.steps="$*" -Dlaunch.out="$PWD/launch-out"
