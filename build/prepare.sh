#!/bin/bash
# Build step run by Maven in generate-sources: puts the AARs' classes into target/classes, makes
# R and the resource APK with Debian's aapt, builds the native stand-in (stubs/native) with gcc and
# the API replacement's key and trust store with keytool.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/aapt" "$T/classes" "$T/aar" "$T/gen" "$T/native" "$T/test-classes/com/android/tools"

RES_ARGS=(-S src/main/res)
PACKAGES=()
for aar in "$T"/aars/*.aar; do
  dir="$T/aar/$(basename "$aar" .aar)"
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$T/classes"
  if [ -d "$dir/res" ]; then
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's/<id name=/<item type="id" name=/g' \
      -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g' \
      -e 's/"android:lStar"/"android_lStar"/g' {} +
    RES_ARGS+=(-S "$dir/res")
    PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

# This framework-res (API 29) has no specialUse service type; Robolectric reads the manifest itself.
sed 's/ *android:foregroundServiceType="specialUse"//' src/main/AndroidManifest.xml > "$T/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$T/aapt/AndroidManifest.xml" "${RES_ARGS[@]}" \
  -I "$FRAMEWORK" -J "$T/gen" -F "$T/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${PACKAGES[*]}")"
find "$T/gen" -name R.java > "$T/r-sources.txt"
javac -nowarn -d "$T/classes" @"$T/r-sources.txt"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
PROPS

JDK=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
gcc -shared -fPIC -O2 -I"$JDK/include" -I"$JDK/include/linux" -o "$T/native/libservice.so" stubs/native/service.c

if [ ! -f "$T/trust.p12" ]; then
  keytool -genkeypair -alias api -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.example \
    -ext SAN=dns:api.example -storetype PKCS12 -keystore "$T/api.p12" -storepass changeit
  keytool -exportcert -alias api -keystore "$T/api.p12" -storepass changeit -file "$T/api.crt"
  keytool -importcert -noprompt -alias api -file "$T/api.crt" -storetype PKCS12 \
    -keystore "$T/trust.p12" -storepass changeit
fi
