#!/usr/bin/env bash
# Starts the stand-in MQTT broker (mosquitto, TLS on 127.0.0.1:8883) in the background
# with mosquitto.conf beside this script. Idempotent: does nothing if it already runs.
# Log and pid file: ${TMPDIR:-/tmp}/thermotec-mosquitto.{log,pid}. Stop: kill "$(cat <pid file>)".
set -euo pipefail
cd "$(dirname "$0")"
run_dir="${TMPDIR:-/tmp}"
pid_file="$run_dir/thermotec-mosquitto.pid"
log_file="$run_dir/thermotec-mosquitto.log"

port_open() { (exec 3<>/dev/tcp/127.0.0.1/8883) 2>/dev/null; }

if [ -f "$pid_file" ] && kill -0 "$(cat "$pid_file")" 2>/dev/null; then
  echo "mosquitto already running (pid $(cat "$pid_file"))"
  exit 0
fi
if port_open; then
  echo "127.0.0.1:8883 is already in use by another process; not starting mosquitto" >&2
  exit 1
fi
command -v mosquitto >/dev/null || { echo "mosquitto not installed (apt-get install -y mosquitto)" >&2; exit 1; }

nohup mosquitto -c mosquitto.conf >"$log_file" 2>&1 </dev/null &
echo $! >"$pid_file"
for _ in $(seq 50); do
  if port_open; then
    echo "mosquitto started (pid $(cat "$pid_file")), TLS on 127.0.0.1:8883, log $log_file"
    exit 0
  fi
  kill -0 "$(cat "$pid_file")" 2>/dev/null || break
  sleep 0.1
done
echo "mosquitto did not come up; see $log_file:" >&2
tail -n 20 "$log_file" >&2 || true
exit 1
