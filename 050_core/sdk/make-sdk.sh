#!/bin/sh
# Lays out an SDK install that the IDE can be pointed at, in <folder>:
#   host/usr/bin/{nativepackager,deploy,signer}  scripts that run the project's command-line tools
#                                               (001's native packager, 002's deploy tool, the signer
#                                               stand-in of stubs/) from the jars of <classpath>
#   host/usr/bin/gdb                            the SDK's debugger: Debian's gdb (/usr/bin/gdb), with
#                                               host/usr/lib/gdb/qnx.py giving it `target qnx <host>:<port>`
#                                               for the device stand-in, whose programs run on this
#                                               machine (the IDE's launches name "gdb", which
#                                               sdk-env.sh finds here first on the PATH)
#   host/usr/bin/qcc                            the compiler driver's stand-in (below)
#   target/                                     the target folder; usr/include and usr/lib hold the
#                                               stand-ins of the Qt libraries that QML apps link
#                                               (stubs/src/main/qt) and of the windowing library
#                                               libscreen (stubs/src/main/screen)
#   sdk-env.sh                                  the SDK's environment: QNX_HOST, QNX_TARGET,
#                                               QNX_CONFIGURATION and host/usr/bin on the PATH
#   sdk-description.xml                         the devices the SDK describes
# and registers it in $QNX_CONFIGURATION/qconfig/<name>.xml (QNX_CONFIGURATION defaults to ~/.qnx;
# start the IDE with it exported). Usage: make-sdk.sh <folder> <classpath> [name] [version]
set -e
[ $# -ge 2 ] || { echo "Usage: $0 <folder> <classpath> [name] [version]" >&2; exit 2; }
mkdir -p "$1/host/usr/bin" "$1/target/usr/include" "$1/target/usr/lib"
SDK=$(cd "$1" && pwd)
STUBS=$(cd "$(dirname "$0")/../../stubs/src/main" && pwd)
NAME=${3:-SDK}
VERSION=${4:-10.1.0}
JAVA=${JAVA_HOME:+$JAVA_HOME/bin/}java
for tool in nativepackager:com.alrarix.bbt.nativepackager.BarNativePackager deploy:com.alrarix.bbt.deploy.Deploy \
    signer:net.rim.device.codesigning.barsigner.BarSigner; do
  cat > "$SDK/host/usr/bin/${tool%%:*}" <<SCRIPT
#!/bin/sh
exec "$JAVA" -Djava.security.manager=allow --add-exports java.xml/com.sun.org.apache.xerces.internal.parsers=ALL-UNNAMED \
  --add-exports java.xml/com.sun.org.apache.xml.internal.serialize=ALL-UNNAMED -cp "$2" ${tool#*:} "\$@"
SCRIPT
  chmod +x "$SDK/host/usr/bin/${tool%%:*}"
done
mkdir -p "$SDK/host/usr/lib/gdb"
cat > "$SDK/host/usr/lib/gdb/qnx.py" <<'PY'
# Stand-in for the SDK debugger's "target qnx <host>:<port>", which debugs on the device through its
# target agent: the device stand-in's programs run on this machine, so once the agent answers at
# <host>:<port> gdb debugs them here. The device holds a launched program with SIGSTOP and
# releases it with SIGCONT: those signals are the device's, not the program's, so gdb lets them
# pass unseen.
import socket
import gdb


class TargetQnx(gdb.Command):
    """Debug on the device whose target agent listens at HOST:PORT."""

    def __init__(self):
        super().__init__("target qnx", gdb.COMMAND_RUNNING)

    def invoke(self, arg, from_tty):
        host, _, port = arg.strip().rpartition(":")
        try:
            socket.create_connection((host, int(port)), 10).close()
        except (OSError, ValueError) as e:
            raise gdb.GdbError("Cannot reach the device at %s: %s" % (arg, e))
        gdb.execute("target native", from_tty)
        gdb.execute("handle SIGSTOP nostop noprint nopass", from_tty)
        gdb.execute("handle SIGCONT nostop noprint", from_tty)


TargetQnx()
PY
cat > "$SDK/host/usr/bin/gdb" <<SCRIPT
#!/bin/sh
exec /usr/bin/gdb -iex "source $SDK/host/usr/lib/gdb/qnx.py" "\$@"
SCRIPT
chmod +x "$SDK/host/usr/bin/gdb"
cat > "$SDK/host/usr/bin/qcc" <<SCRIPT
#!/bin/sh
# Stands in for the SDK's compiler driver qcc: hands on to this machine's gcc (g++ for C++ sources
# and for links with the C++ runtime), which stands in for every target, so -V<compiler>_<target> is
# dropped; the target folder's headers and libraries come first, as qcc takes them from there.
CC=gcc
for arg; do
  shift
  case \$arg in
    -V*) continue ;;
    *.cc|*.cpp|*.cxx|*.C|-lstdc++) CC=g++ ;;
  esac
  set -- "\$@" "\$arg"
done
exec \$CC -I"$SDK/target/usr/include" -L"$SDK/target/usr/lib" "\$@"
SCRIPT
chmod +x "$SDK/host/usr/bin/qcc"
cp -r "$STUBS"/qt/include/* "$STUBS"/screen/include/* "$SDK/target/usr/include/"
for src in qt/QtCore.cpp qt/QtGui.cpp qt/QtDeclarative.cpp screen/screen.c; do
  lib=$(basename "${src%.*}")
  gcc -c -I"$SDK/target/usr/include" -o "$SDK/target/usr/lib/$lib.o" "$STUBS/$src"
  ar rcs "$SDK/target/usr/lib/lib$lib.a" "$SDK/target/usr/lib/$lib.o"
  rm "$SDK/target/usr/lib/$lib.o"
done
cat > "$SDK/sdk-description.xml" <<'XML'
<sdk-description>
  <devices>
    <device><name>Touch phone</name><ppi>356</ppi><width>768</width><height>1280</height>
      <icon><width>110</width><height>110</height></icon><kind>phone</kind></device>
    <device><name>Keyboard phone</name><ppi>330</ppi><width>720</width><height>720</height>
      <icon><width>110</width><height>110</height></icon><kind>phone</kind></device>
  </devices>
</sdk-description>
XML
CONFIG=${QNX_CONFIGURATION:-$HOME/.qnx}
mkdir -p "$CONFIG/qconfig"
cat > "$CONFIG/qconfig/$NAME.xml" <<XML
<installation><name>$NAME $VERSION</name><version>$VERSION</version><base>$SDK</base><host>host</host><target>target</target></installation>
XML
cat > "$SDK/sdk-env.sh" <<SCRIPT
# The environment of the SDK in $SDK: source it (. $SDK/sdk-env.sh) before starting the IDE
export QNX_HOST="$SDK/host" QNX_TARGET="$SDK/target" QNX_CONFIGURATION="$CONFIG" PATH="$SDK/host/usr/bin:\$PATH"
SCRIPT
echo "SDK $NAME $VERSION in $SDK, registered in $CONFIG/qconfig (. $SDK/sdk-env.sh sets its environment)"
