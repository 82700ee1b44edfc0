#!/usr/bin/env bash
# Stops the stand-in server started by start.sh.   Usage: stubs/server/stop.sh [workdir]
cd "$(dirname "$0")/../.."
P="${1:-target/server}/server.pid"
[ -f "$P" ] || exit 0
PID="$(cat "$P")"
kill "$PID" 2>/dev/null
for i in $(seq 20); do kill -0 "$PID" 2>/dev/null || break; sleep 0.25; done
rm -f "$P"
