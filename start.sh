#!/usr/bin/env bash
# Starts the stand-in server, then the app (MainActivity under Robolectric, its host) until its first
# screen settles: saves target/screen.png and prints the texts shown. Stops the server at the end.
set -euo pipefail
cd "$(dirname "$0")"
flags=$(bash stubs/server/start.sh target/server)
[ "$(uname -m)" = x86_64 ] && flags="$flags -Drobolectric.graphicsMode=NATIVE"
trap 'bash stubs/server/stop.sh target/server' EXIT
mvn -B -q test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false -Dserver.flags="$flags"
