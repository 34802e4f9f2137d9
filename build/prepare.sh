#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that copy-dependencies put in
# target/aars onto the class path, makes R for the app and the libraries with Debian's aapt, and
# writes the config Robolectric reads to find the app's resources and manifest.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$(pwd)
target=$base/target
mkdir -p "$target/classes" "$target/unpacked" "$target/generated-sources/r"
res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$target/unpacked/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*'
        done
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" --extra-packages "$extra" -F "$target/resources.ap_"
mkdir -p "$target/classes/com/android/tools"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.zennodor.hil
PROPS

# The backend replacement's TLS key (its SAN names every host in stubs/hosts) and the trust store
# the app's JVM is given, both made by keytool.
if [ ! -f "$target/stubs/truststore.jks" ]; then
    mkdir -p "$target/stubs"
    san=$(awk '/^[0-9]/{printf "%sdns:%s", sep, $2; sep=","}' stubs/hosts)
    keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname CN=backend.example \
        -ext "SAN=$san,ip:127.0.0.1" -storetype PKCS12 -keystore "$target/stubs/server.p12" \
        -storepass changeit -keypass changeit
    keytool -exportcert -alias backend -keystore "$target/stubs/server.p12" -storepass changeit \
        -file "$target/stubs/server.crt"
    keytool -importcert -noprompt -alias backend -file "$target/stubs/server.crt" \
        -keystore "$target/stubs/truststore.jks" -storetype JKS -storepass changeit
fi
