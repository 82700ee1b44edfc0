#!/usr/bin/env bash
# Starts the stand-in server (StandInServer.java) in the background on 127.0.0.1:443.
# Usage: stubs/server/start.sh [workdir]   (default target/server, relative to the project root)
# SERVER_IP (default 127.0.0.1) picks the loopback address it listens on, so that two work trees can run.
# Makes the key, trust store and hosts file there at run time, then prints on stdout the JVM flags
# the app's JVM needs to reach the stand-in. Messages go to stderr.
set -e
cd "$(dirname "$0")/../.."
mkdir -p "${1:-target/server}"
W="$(cd "${1:-target/server}" && pwd)"
FLAGS="-Djavax.net.ssl.trustStore=$W/truststore.jks -Djavax.net.ssl.trustStorePassword=changeit -Djdk.net.hosts.file=$W/hosts"

if [ ! -f "$W/server.p12" ]; then
  rm -f "$W/truststore.jks"
  keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 30 \
    -dname "CN=www.appserver.example" -ext "SAN=dns:www.appserver.example,dns:clube.appserver.example" \
    -keystore "$W/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit >&2
fi
if [ ! -f "$W/truststore.jks" ]; then
  keytool -exportcert -rfc -alias standin -keystore "$W/server.p12" -storepass changeit -file "$W/server.crt" >&2
  keytool -importcert -noprompt -alias standin -file "$W/server.crt" \
    -keystore "$W/truststore.jks" -storetype JKS -storepass changeit >&2
fi
IP=${SERVER_IP:-127.0.0.1}
echo "$IP www.appserver.example clube.appserver.example" > "$W/hosts"

if [ -f "$W/server.pid" ] && kill -0 "$(cat "$W/server.pid")" 2>/dev/null; then
  echo "stand-in server already running (pid $(cat "$W/server.pid"))" >&2
  echo "$FLAGS"; exit 0
fi

rm -rf "$W/classes" && javac -d "$W/classes" stubs/server/*.java >&2
java -cp "$W/classes" StandInServer "$W/server.p12" changeit "$IP" > "$W/server.log" 2>&1 &
echo $! > "$W/server.pid"
for i in $(seq 60); do
  if (exec 3<>/dev/tcp/$IP/443) 2>/dev/null; then echo "$FLAGS"; exit 0; fi
  kill -0 "$(cat "$W/server.pid")" 2>/dev/null || break
  sleep 0.5
done
echo "stand-in server did not start; see $W/server.log:" >&2
cat "$W/server.log" >&2
kill "$(cat "$W/server.pid")" 2>/dev/null || true
rm -f "$W/server.pid"
exit 1
