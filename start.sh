#!/usr/bin/env bash
# Starts the MQTT broker (mosquitto, 127.0.0.1:1883) unless one runs, then launches the app under
# Robolectric with the server stand-in on 127.0.0.1 (src/test/.../StartApp), prints what the screen
# shows, and stops what it started.
set -euo pipefail
cd "$(dirname "$0")"
broker=
if ! pgrep -x mosquitto >/dev/null; then
  mosquitto -p 1883 >/dev/null 2>&1 &
  broker=$!
fi
trap '[ -z "$broker" ] || kill "$broker"' EXIT
mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false 2>&1 | grep -v '^\[Robolectric\] WARN'
