#!/usr/bin/env bash
# Build step run by Maven (generate-sources): fetches Capacitor's Android sources from npm, unpacks
# the AARs' classes into target/classes, links all resources with Debian's aapt (R classes and the
# resource apk) and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
CAP_VERSION=$1
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
CAP=$T/capacitor/package/capacitor/src/main
mkdir -p "$T/capacitor" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"

if [ ! -d "$CAP" ]; then
    (cd "$T/capacitor" && npm pack --silent "@capacitor/android@$CAP_VERSION" >/dev/null \
        && tar xzf "capacitor-android-$CAP_VERSION.tgz")
fi

res=(-S src/main/res -S "$CAP/res")
packages=com.getcapacitor.android
for aar in "$T"/aar/*.aar; do
    dir=$T/aar-res/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$T/classes"
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes"; done
    if [ -d "$dir/res" ]; then
        # aapt v1 takes no <id/> element, and API 29's framework has no android:lStar.
        find "$dir/res" -name '*.xml' -exec sed -i \
            -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#android:lStar="[^"]*"##g' -e '\#<attr name="android:lStar"#d' {} +
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    fi
done
# The device tunnel comes from stubs/ (GoBackend's native library can't load on the JVM).
rm -f "$T"/classes/com/wireguard/android/backend/GoBackend*.class

rm -rf "$T/assets" && mkdir -p "$T/assets"
cp -r src/main/assets/. "$CAP/assets/." "$T/assets/"
# API 29's framework (aapt's -I) has no foregroundServiceType "systemExempted" (API 34): aapt gets a
# copy without it; Robolectric reads the manifest itself.
sed 's/android:foregroundServiceType="systemExempted"//' src/main/AndroidManifest.xml > "$T/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$T/AndroidManifest.xml" "${res[@]}" -A "$T/assets" \
    -I "$FRAMEWORK" -J "$T/generated-sources/r" --extra-packages "$packages" -F "$T/resources.apk"
# The app's own R stays the checked-in src/main/java/com/bririro/app/R.java (public.xml pins its ids).
rm -f "$T/generated-sources/r/com/bririro/app/R.java"

# Updates for runs and tests: newer, of another package, not newer (with assets, for size).
mkdir -p "$T/update"
# Android reads no unsigned APK: each is signed with a key made here.
[ -f "$T/update/key.jks" ] || keytool -genkeypair -keystore "$T/update/key.jks" -storepass android \
    -alias update -keyalg RSA -keysize 2048 -validity 10000 -dname CN=update >/dev/null
update() {
    aapt package -f -M src/test/resources/update/AndroidManifest.xml -A "$T/assets" -I "$FRAMEWORK" \
        -F "$T/update/$1" "${@:2}"
    apksigner sign --ks "$T/update/key.jks" --ks-pass pass:android "$T/update/$1"
}
update update.apk
update other-package.apk --rename-manifest-package com.example.other
update same-version.apk --version-code 1 --replace-version

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.apk
android_custom_package=com.bririro.app
PROPS
