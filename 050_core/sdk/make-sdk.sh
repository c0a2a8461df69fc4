#!/bin/sh
# Lays out an SDK install that the IDE can be pointed at, in <folder>:
#   host/usr/bin/{nativepackager,deploy,signer}  scripts that run the project's command-line tools
#                                               (001's native packager, 002's deploy tool, the signer
#                                               stand-in of stubs/) from the jars of <classpath>
#   target/                                     the target folder
#   sdk-description.xml                         the devices the SDK describes
# and registers it in $QNX_CONFIGURATION/qconfig/<name>.xml (QNX_CONFIGURATION defaults to ~/.qnx;
# start the IDE with it exported). Usage: make-sdk.sh <folder> <classpath> [name] [version]
set -e
[ $# -ge 2 ] || { echo "Usage: $0 <folder> <classpath> [name] [version]" >&2; exit 2; }
mkdir -p "$1/host/usr/bin" "$1/target"
SDK=$(cd "$1" && pwd)
NAME=${3:-SDK}
VERSION=${4:-2.1.0}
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
echo "SDK $NAME $VERSION in $SDK, registered in $CONFIG/qconfig (export QNX_CONFIGURATION=$CONFIG)"
