#!/bin/sh
# Starts the IDE assembled in 014_application/target/app (build it first with `mvn -B verify`).
# Extra arguments go to the program (e.g. -showperspective -showactivefile); JVM options in
# JAVA_OPTS; the workspace is $PELVIZA_WORKSPACE (default ~/pelviza-workspace).
# Without a display: xvfb-run -a ./run.sh
APP="$(cd "$(dirname "$0")" && pwd)/014_application/target/app"
WS="${PELVIZA_WORKSPACE:-$HOME/pelviza-workspace}"
mkdir -p "$WS"
[ -f "$WS/.password" ] || head -c 24 /dev/urandom | base64 > "$WS/.password"
# ADDP discovery goes to the multicast group named by com.pelviza.addp.group: this machine by default.
exec java -Xmx1g -Dcom.pelviza.addp.group="${ADDP_GROUP:-127.0.0.1}" $JAVA_OPTS -jar "$APP"/plugins/org.eclipse.equinox.launcher-*.jar \
  -configuration "$APP/configuration" -data "$WS" \
  -eclipse.keyring "$WS/.keyring" -eclipse.password "$WS/.password" \
  -pluginCustomization "$APP/plugin_customization.ini" -consoleLog "$@"
