#!/usr/bin/env bash
# STAND-IN: starts a real Pulsar broker (standalone mode, from pom.xml beside this file) on loopback,
# waits until it is ready, and stops it by its PID. Usage: stubs/pulsar/pulsar.sh start|stop, or
# stubs/pulsar/pulsar.sh run COMMAND..., which runs the command with the broker up and exits with its status.
set -e
here=$(cd "$(dirname "$0")" && pwd)
run=$here/target/run
case "$1" in
start)
  mvn -q -B -s "$here/settings.xml" -f "$here/pom.xml" dependency:build-classpath -Dmdep.outputFile="$here/target/classpath.txt"
  mkdir -p "$run/tmp"
  java -Xmx512m -Djava.io.tmpdir="$run/tmp" -cp "$(cat "$here/target/classpath.txt")" org.apache.pulsar.PulsarStandaloneStarter \
    -c "$here/standalone.conf" -nfw -nss -a 127.0.0.1 --metadata-dir "$run/metadata" --bookkeeper-dir "$run/bookkeeper" --wipe-data \
    > "$run/pulsar.log" 2>&1 &
  echo $! > "$run/pid"
  for _ in $(seq 120); do
    if curl -sf http://127.0.0.1:18080/admin/v2/namespaces/public | grep -q public/default; then
      echo "Pulsar is up on pulsar://127.0.0.1:6650"
      exit 0
    fi
    sleep 1
  done
  echo "Pulsar did not start: see $run/pulsar.log" >&2
  exit 1;;
stop)
  pid=$(cat "$run/pid")
  kill "$pid" 2>/dev/null || true
  for _ in $(seq 30); do kill -0 "$pid" 2>/dev/null || exit 0; sleep 1; done
  kill -9 "$pid" 2>/dev/null || true;;
run)
  shift
  "$0" start
  status=0
  "$@" || status=$?
  "$0" stop
  exit $status;;
*)
  echo "usage: $0 start|stop|run COMMAND..." >&2
  exit 2;;
esac
