#!/usr/bin/env bash
# Builds the app and runs its tests against the stand-in server (started here, stopped at the end).
set -euo pipefail
cd "$(dirname "$0")"
flags=$(bash stubs/server/start.sh target/server)
trap 'bash stubs/server/stop.sh target/server' EXIT
mvn -B test -Dserver.flags="$flags" "$@"
