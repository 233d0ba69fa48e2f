#!/bin/bash
# Starts the platform peers stand-in (case management, OS-probe proxy, metrics query) in the background,
# then the application service in the foreground; the peers stop when the service exits (Ctrl-C).
# Usage: ./start.sh                      (builds with "mvn -q -DskipTests package" when target/classes is missing)
#        JAVA_OPTS="-Dvi.metrics.file=/tmp/m.json -DSCORING_DATA_LAST_DAYS=3" ./start.sh
# Settings given in JAVA_OPTS come after the defaults below, so they win. The peers log to data/peers.log.
set -e
cd "$(dirname "$0")"

[ -d target/classes ] || mvn -q -DskipTests package
[ target/classpath.txt -nt pom.xml ] || mvn -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:$(cat target/classpath.txt)"
JVM_FLAGS=$(sed -n 's:.*<jvm.flags>\(.*\)</jvm.flags>.*:\1:p' pom.xml)

mkdir -p data/config data/graph data/windows
SETTINGS="-Dvi.config.dir=data/config -Dvi.graph.dir=data/graph -Dvi.windows.dir=data/windows
  -Dvi.metrics.file=data/metrics.json -Dvi.cipher.keyfile=data/cipher.key -Dvi.thrift.host=localhost"
# The REST hosts stand-in's certificate, trusted when its trust store exists.
TRUSTSTORE=${TRUSTSTORE:-data/resthost.p12}
if [ -f "$TRUSTSTORE" ]; then
  SETTINGS="$SETTINGS -Djavax.net.ssl.trustStore=$TRUSTSTORE -Djavax.net.ssl.trustStorePassword=${TRUSTSTORE_PASSWORD:-changeit}"
fi

java $JVM_FLAGS $SETTINGS $JAVA_OPTS -cp "$CP" com.vi.stubs.peers.PlatformPeers > data/peers.log 2>&1 &
PEERS_PID=$!
trap 'kill $PEERS_PID 2>/dev/null; wait $PEERS_PID 2>/dev/null' EXIT
sleep 2
if ! kill -0 $PEERS_PID 2>/dev/null; then
  echo "The platform peers did not start:" >&2; tail -20 data/peers.log >&2; exit 1
fi

java $JVM_FLAGS $SETTINGS $JAVA_OPTS -cp "$CP" com.vi.application.common.ApplicationService
