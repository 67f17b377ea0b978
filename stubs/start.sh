#!/usr/bin/env bash
# Starts the stand-ins on this machine's loopback, each anew, in the background: the MQTT broker
# (mosquitto, TLS on 127.0.0.1:8883), the REST backend (127.0.0.1:8080, seeded from
# stubs/backend/seed.txt) and five thermostats on 127.0.0.2..6: the three of the seed, attached to
# the account demo (on .2, .3 and .6), and two that wait for SmartConfig (on .4 and .5).
# Logs: ${TMPDIR:-/tmp}/thermotec-*.log.
set -euo pipefail
cd "$(dirname "$0")/.."
run="${TMPDIR:-/tmp}"
paho="$HOME/.m2/repository/org/eclipse/paho/org.eclipse.paho.client.mqttv3/1.1.1/org.eclipse.paho.client.mqttv3-1.1.1.jar"
[ -f "$paho" ] || mvn -B -q dependency:get -Dartifact=org.eclipse.paho:org.eclipse.paho.client.mqttv3:1.1.1

stubs/mqtt/start-broker.sh
for name in backend thermostat; do
  if [ -f "$run/thermotec-$name.pid" ]; then kill "$(cat "$run/thermotec-$name.pid")" 2>/dev/null || true; sleep 1; fi
done
nohup java stubs/backend/Backend.java 8080 stubs/backend/seed.txt >"$run/thermotec-backend.log" 2>&1 </dev/null &
echo $! >"$run/thermotec-backend.pid"
nohup java -cp "$paho" stubs/thermostat/Thermostat.java 5ccf7f000001:TH0000000001 5ccf7f000002:TH0000000002 \
  5ccf7f000003 5ccf7f000004 5ccf7f000005:TH0000000003 >"$run/thermotec-thermostat.log" 2>&1 </dev/null &
echo $! >"$run/thermotec-thermostat.pid"
for _ in $(seq 100); do
  if (exec 3<>/dev/tcp/127.0.0.1/8080) 2>/dev/null && (exec 3<>/dev/tcp/127.0.0.6/80) 2>/dev/null; then
    echo "backend on 127.0.0.1:8080 and thermostats on 127.0.0.2..6 started"; exit 0
  fi
  sleep 0.2
done
echo "the stand-ins did not come up; see $run/thermotec-backend.log and $run/thermotec-thermostat.log" >&2
exit 1
