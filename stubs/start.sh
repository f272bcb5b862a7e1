#!/bin/bash
# Starts the stand-ins for the app's outside servers (company server, webmail sign-in, NIST time server):
# company_server.py on 127.0.0.1:20080 (HTTPS), webmail_server.py on 127.0.0.1:443 (HTTPS), time_server.py
# on 127.0.0.1:37. `start.sh stop` stops them. Run as root (ports 443 and 37, /etc/hosts).
# Data, logs, pid files, the HTTPS key/certificate and Java truststore go to $STUB_DATA (default stubs/data).
set -eu

HERE=$(cd "$(dirname "$0")" && pwd)
DATA=${STUB_DATA:-$HERE/data}
case $DATA in /*) ;; *) DATA=$PWD/$DATA ;; esac
export STUB_DATA=$DATA
PY=/usr/bin/python3
[ -x "$PY" ] || PY=$(command -v python3)
SERVERS="company:company_server.py:20080 webmail:webmail_server.py:443 time:time_server.py:37"
HOSTS="app.company.example google.com webmail.aruba.it time-c.nist.gov"
WM=$DATA/webmail

stop_all() {
    for s in $SERVERS; do
        IFS=: read -r name script port <<<"$s"
        pidfile=$DATA/$name.pid
        [ -f "$pidfile" ] || continue
        pid=$(cat "$pidfile")
        # only a process that still runs our script, in case the pid was reused
        if [ -n "$pid" ] && tr '\0' ' ' 2>/dev/null <"/proc/$pid/cmdline" | grep -qF "$HERE/$script"; then
            kill "$pid" 2>/dev/null || true
            for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
            kill -0 "$pid" 2>/dev/null && kill -9 "$pid"
            echo "stopped $name (pid $pid)"
        fi
        rm -f "$pidfile"
    done
}

case ${1:-start} in
    stop) [ -d "$DATA" ] && stop_all; exit 0 ;;
    start) ;;
    *) echo "usage: $0 [start|stop]" >&2; exit 2 ;;
esac

mkdir -p "$DATA" "$WM"
stop_all

# key and self-signed certificate of the HTTPS stand-ins (webmail and company server), and a Java
# truststore holding that certificate; one made before the company server took HTTPS is made anew
if [ ! -s "$WM/cert.pem" ] || [ ! -s "$WM/key.pem" ] || ! grep -qF DNS:app.company.example \
        <(openssl x509 -in "$WM/cert.pem" -noout -ext subjectAltName 2>/dev/null); then
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=webmail.aruba.it" \
        -addext "subjectAltName=DNS:webmail.aruba.it,DNS:app.company.example" \
        -keyout "$WM/key.pem" -out "$WM/cert.pem" 2>>"$DATA/openssl.log"
    chmod 600 "$WM/key.pem"
    rm -f "$WM/truststore.jks"
fi
if [ ! -s "$WM/truststore.jks" ]; then
    if command -v keytool >/dev/null; then
        keytool -importcert -noprompt -alias webmail.aruba.it -file "$WM/cert.pem" -keystore "$WM/truststore.jks" \
            -storetype JKS -storepass changeit >>"$DATA/keytool.log" 2>&1
    else
        echo "warning: keytool not found, $WM/truststore.jks not made" >&2
    fi
fi

# /etc/hosts: one line for the names not yet mapped to 127.0.0.1
missing=""
for h in $HOSTS; do
    awk -v h="$h" '$1 == "127.0.0.1" { for (i = 2; i <= NF && $i !~ /^#/; i++) if ($i == h) f = 1 } END { exit !f }' \
        /etc/hosts || missing="$missing $h"
done
if [ -n "$missing" ]; then
    echo "127.0.0.1$missing" >>/etc/hosts || { echo "error: cannot add '127.0.0.1$missing' to /etc/hosts (run as root)" >&2; exit 1; }
    echo "added to /etc/hosts: 127.0.0.1$missing"
fi

for s in $SERVERS; do
    IFS=: read -r name script port <<<"$s"
    if (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; then
        echo "error: 127.0.0.1:$port is already taken by another process, $name not started" >&2
        stop_all
        exit 1
    fi
    nohup "$PY" -u "$HERE/$script" >>"$DATA/$name.log" 2>&1 </dev/null &
    echo $! >"$DATA/$name.pid"
done

for s in $SERVERS; do
    IFS=: read -r name script port <<<"$s"
    pid=$(cat "$DATA/$name.pid")
    up=""
    for _ in $(seq 100); do  # at most about 10 s
        kill -0 "$pid" 2>/dev/null || break
        if (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; then sleep 0.2; kill -0 "$pid" 2>/dev/null && up=1; break; fi
        sleep 0.1
    done
    if [ -z "$up" ]; then
        echo "error: $name ($script) does not answer on 127.0.0.1:$port; end of $DATA/$name.log:" >&2
        tail -n 15 "$DATA/$name.log" >&2
        stop_all
        exit 1
    fi
done

echo "started (data in $DATA, logs $DATA/*.log):"
echo "  company  pid $(cat "$DATA/company.pid")  https://app.company.example:20080/Company/ (127.0.0.1:20080)"
echo "  webmail  pid $(cat "$DATA/webmail.pid")  https://webmail.aruba.it/authenticate.php (127.0.0.1:443)"
echo "  time     pid $(cat "$DATA/time.pid")  time-c.nist.gov:37 RFC 868 (127.0.0.1:37); fixed time: echo yyyyMMddHHmm > $DATA/fixed_time"
echo "Java: -Djavax.net.ssl.trustStore=$WM/truststore.jks -Djavax.net.ssl.trustStorePassword=changeit"
echo "stop: $0 stop"
