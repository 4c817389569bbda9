#!/usr/bin/env bash
# Starts Debian's murmurd (package mumble-server) in the background for tests and runs of the
# caldarix stand-in (stubs/mumble).
#   usage: scripts/murmur.sh PORT [SERVERPASSWORD]
# Binds 127.0.0.1:PORT, keeps its database, log and ini in a fresh temp folder (printed on stderr),
# waits until the port accepts TCP connections and prints murmurd's pid on stdout.
# Stop it with: kill PID
set -euo pipefail

port="${1:?usage: $0 PORT [SERVERPASSWORD]}"
password="${2:-}"
murmurd="${MURMURD:-/usr/sbin/murmurd}"

if (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; then
    echo "port $port is already in use" >&2
    exit 1
fi

dir="$(mktemp -d /tmp/murmur.XXXXXX)"
ini="$dir/murmur.ini"
{
    echo "database=$dir/murmur.sqlite"
    echo "logfile=$dir/murmur.log"
    echo "pidfile=$dir/murmur.pid"
    echo "host=127.0.0.1"
    echo "port=$port"
    echo "serverpassword=$password"
    echo 'welcometext=""'
    echo "users=100"
    echo "bandwidth=72000"
    echo "allowping=true"
    # No Ice endpoint: otherwise two servers would fight over the same Ice port.
    echo 'ice=""'
    # Tests connect often and quickly from one address: no autoban, a generous message limit.
    echo "autobanAttempts=0"
    echo "messageburst=100"
    echo "messagelimit=50"
    echo "bonjour=false"
    echo "registerName="
} >"$ini"

if [ "$(id -u)" = 0 ]; then
    # As root murmurd switches to this user itself; the folder must be writable for it.
    echo "uname=mumble-server" >>"$ini"
    chown -R mumble-server:mumble-server "$dir"
fi

"$murmurd" -ini "$ini" -fg >"$dir/murmur.out" 2>&1 </dev/null &
pid=$!
echo "murmurd pid $pid, folder $dir" >&2

# murmurd makes a self-signed certificate on first start, which can take a few seconds.
for _ in $(seq 1 100); do
    if ! kill -0 "$pid" 2>/dev/null; then
        echo "murmurd exited early; log:" >&2
        cat "$dir/murmur.out" "$dir/murmur.log" >&2 2>/dev/null || true
        exit 1
    fi
    if (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; then
        echo "$pid"
        exit 0
    fi
    sleep 0.2
done
echo "murmurd did not open port $port within 20 s" >&2
kill "$pid" 2>/dev/null || true
exit 1
