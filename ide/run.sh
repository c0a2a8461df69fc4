#!/bin/sh
# Assembles the IDE install folder (ide/install) and starts the IDE on the workspace ide/work/workspace,
# under Xvfb (display :99) when there is no DISPLAY. With -application <id> it runs that headless
# application instead; other arguments (-data <folder>, the application's own) are passed on.
# IDE_TARGET names the modules' jar folder (default target), IDE_INSTALL the install folder.
set -e
IDE=$(cd "$(dirname "$0")" && pwd)
ROOT=$(dirname "$IDE")
TARGET=${IDE_TARGET:-target}
INSTALL=${IDE_INSTALL:-$IDE/install}

# the project's bundles come from the modules' jars: build them when one is missing
for m in $(sed -n 's:.*<module>\(.*\)</module>.*:\1:p' "$ROOT/pom.xml"); do
  if [ -f "$ROOT/$m/META-INF/MANIFEST.MF" ] && ! ls "$ROOT/$m/$TARGET"/*.jar >/dev/null 2>&1; then
    (cd "$ROOT" && mvn -B -q -DskipTests package)
    break
  fi
done
java "$IDE/src/main/java/ide/Assemble.java" "$ROOT" "$INSTALL" "$TARGET"

case " $* " in *" -data "*) DATA= ;; *) DATA="-data $IDE/work/workspace" ;; esac
case " $* " in *" -application "*) HEADLESS=1 ;; *) HEADLESS= ;; esac
if [ -z "$HEADLESS" ] && [ -z "$DISPLAY" ]; then
  Xvfb :99 -screen 0 1280x1024x24 -nolisten tcp &
  XVFB=$!
  trap 'kill $XVFB' EXIT
  export DISPLAY=:99
  sleep 2
fi
java -jar "$INSTALL"/plugins/org.eclipse.equinox.launcher_*.jar -configuration "$INSTALL/configuration" $DATA -consoleLog "$@"
