#!/bin/bash
# Unzips the AARs onto the class path (only the classes of those in target/class-aars), runs Debian's
# aapt (v1) over src/main/res and every other AAR's res (R for my.vipchat.app and each library package,
# and the resource package Robolectric reads), and
# makes the stub REST server's TLS certificate with a trust store that trusts it.
set -e
cd "$(dirname "$0")/.."
rm -rf target/aar; mkdir -p target/aar target/classes target/test-classes/com/android/tools
for f in target/aars/*.aar; do n=$(basename "$f" .aar); mkdir -p target/aar/$n; (cd target/aar/$n && jar xf "../../aars/$n.aar")
  [ -f target/aar/$n/classes.jar ] && (cd target/classes && jar xf ../aar/$n/classes.jar)
  [ -f target/aar/$n/res/values/values.xml ] && sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' target/aar/$n/res/values/values.xml
done
for f in target/class-aars/*.aar; do (cd target/aar && jar xf "../class-aars/$(basename "$f")" classes.jar && cd ../classes && jar xf ../aar/classes.jar); done
rm -rf target/classes/META-INF target/aar/classes.jar
S=""; P=""
for d in target/aar/*; do
  if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then S="$S -S $d/res"; P="$P:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)"; fi
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay --extra-packages "${P#:}" -M src/main/AndroidManifest.xml -S src/main/res $S -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r -F target/resources.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=my.vipchat.app
P
if [ ! -f target/stub-tls/truststore.p12 ]; then
  mkdir -p target/stub-tls
  keytool -genkeypair -keystore target/stub-tls/server.p12 -storetype PKCS12 -storepass changeit -alias stub \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost -ext SAN=dns:localhost,ip:127.0.0.1 >/dev/null 2>&1
  keytool -exportcert -keystore target/stub-tls/server.p12 -storepass changeit -alias stub -file target/stub-tls/stub.cer >/dev/null 2>&1
  keytool -importcert -noprompt -keystore target/stub-tls/truststore.p12 -storetype PKCS12 -storepass changeit \
    -alias stub -file target/stub-tls/stub.cer >/dev/null 2>&1
fi
