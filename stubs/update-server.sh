#!/bin/bash
# Stand-in for the app's update server (not the real one): Debian's nginx serves version.json and
# a package file from target/update-stub/www on 127.0.0.1. Range, ETag and If-Range are nginx's
# own; the app's Update code does the downloading and checking.
#   stubs/update-server.sh start   make the package (once) and version.json, start nginx if stopped
#   stubs/update-server.sh stop
# Settings: VERSION_CODE (default 2; the app itself is 1), UPDATE_PORT (default 18080).
# The package is random bytes (1,500,000), not a signed package of this app.
set -euo pipefail
cd "$(dirname "$0")/.."
PORT=${UPDATE_PORT:-18080}
CODE=${VERSION_CODE:-2}
DIR=$(realpath -m target/update-stub)
PID="$DIR/nginx.pid"
running() { kill -0 "$(cat "$PID" 2>/dev/null)" 2>/dev/null; }

if [ "${1:-start}" = stop ]; then
  running && kill "$(cat "$PID")" && while running; do sleep 0.1; done
  exit 0
fi

mkdir -p "$DIR/www" "$DIR/tmp"
[ -f "$DIR/www/update.apk" ] || head -c 1500000 /dev/urandom > "$DIR/www/update.apk"
SIZE=$(stat -c %s "$DIR/www/update.apk")
cat > "$DIR/www/version.json" <<JSON
{"versionCode": $CODE, "version": "1.$CODE", "url": "http://127.0.0.1:$PORT/update.apk", "size": $SIZE, "note": "本地更新测试包"}
JSON
running && exit 0
cat > "$DIR/nginx.conf" <<CONF
$( [ "$(id -u)" = 0 ] && echo "user root;" )
worker_processes 1;
pid $PID;
error_log $DIR/error.log;
events {}
http {
  types { application/json json; application/vnd.android.package-archive apk; }
  access_log $DIR/access.log;
  client_body_temp_path $DIR/tmp; proxy_temp_path $DIR/tmp; fastcgi_temp_path $DIR/tmp;
  uwsgi_temp_path $DIR/tmp; scgi_temp_path $DIR/tmp;
  server { listen 127.0.0.1:$PORT; root $DIR/www; }
}
CONF
nginx -e "$DIR/error.log" -p "$DIR" -c "$DIR/nginx.conf" </dev/null >/dev/null 2>&1
