#!/usr/bin/env bash
# Starts every server stand-in present under stubs/ on loopback, waits until each answers, runs the
# command given in the arguments, then stops the stand-ins. Exits with the command's status.
# Usage: bash stubs/run.sh <command> [args...]
cd "$(dirname "$0")/.."

# One line per stand-in: folder under stubs/ | start command | address that answers once it is up.
SERVERS=(
  "venue-api|node stubs/venue-api/server.js 18080|http://127.0.0.1:18080/api/clubconfigurations"
  "azurite|stubs/azurite/node_modules/.bin/azurite-blob --blobHost 127.0.0.1 --blobPort 10000 --inMemoryPersistence --silent --skipApiVersionCheck|http://127.0.0.1:10000/devstoreaccount1"
  "privatra-backend|node stubs/privatra-backend/server.js 18443|https://127.0.0.1:18443/control/state"
)

LOGS=${STUB_LOGS:-$(mktemp -d)}
PIDS=()
stop() { for pid in "${PIDS[@]}"; do kill "$pid" 2>/dev/null; done; wait 2>/dev/null; }
trap stop EXIT

for server in "${SERVERS[@]}"; do
  IFS='|' read -r name command url <<<"$server"
  [ -d "stubs/$name" ] || continue
  # Another run on this machine may hold the port: wait until it is free.
  for _ in $(seq 1 600); do
    [ "$(curl -sk -o /dev/null -w '%{http_code}' "$url")" = 000 ] && break
    sleep 1
  done
  $command >"$LOGS/$name.log" 2>&1 &
  PIDS+=($!)
  for _ in $(seq 1 150); do
    [ "$(curl -sk -o /dev/null -w '%{http_code}' "$url")" != 000 ] && break
    sleep 0.2
  done
  if ! kill -0 "${PIDS[-1]}" 2>/dev/null || [ "$(curl -sk -o /dev/null -w '%{http_code}' "$url")" = 000 ]; then
    echo "stand-in $name did not answer at $url; its log:" >&2
    cat "$LOGS/$name.log" >&2
    exit 1
  fi
  echo "stand-in $name up ($url), log in $LOGS/$name.log"
done

# Azurite starts empty: make the container that the clubs' videoRecorder settings name.
[ -d stubs/azurite ] && curl -s -o /dev/null -X PUT -H 'Content-Length: 0' "http://127.0.0.1:10000/devstoreaccount1/videos?restype=container&sv=2020-12-06&ss=b&srt=sco&sp=rwdlac&se=2099-12-31T00%3A00%3A00Z&spr=http%2Chttps&sig=rnlsd2GFSW8jeh9F1%2BlI%2FtFoRKSfHJUFMgG0I3mQLhk%3D"

"$@"
