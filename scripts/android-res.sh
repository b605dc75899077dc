#!/usr/bin/env bash
# Run by Maven (generate-sources): turns the AARs copied to target/aar-main and target/aar-test into
# class folders (target/classes, target/test-classes), R.java for the app and every library
# (target/generated-sources/r), target/resources.ap_, and Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/manifest" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

if [ ! -f "$T/aar/.done" ] || [ pom.xml -nt "$T/aar/.done" ]; then
  rm -rf "$T/aar" && mkdir -p "$T/aar"
  for scope in main test; do
    dest=$T/classes; [ $scope = test ] && dest=$T/test-classes
    for aar in $(find "$T/aar-$scope" -name '*.aar' | sort); do
      x=$T/aar/$(basename "$aar" .aar)
      unzip -qo "$aar" -d "$x"
      for j in "$x"/classes.jar "$x"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d "$dest" -x 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*'
      done
      # what aapt v1 with the API 29 framework refuses
      if [ -d "$x/res" ]; then
        find "$x/res" -name '*.xml' -exec sed -i -E \
          -e 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' \
          -e 's# android:lStar="[^"]*"##g' -e '/<attr name="android:lStar"\s*\/>/d' {} +
      fi
    done
  done
  touch "$T/aar/.done"
fi

res=() pkgs=()
for x in "$T"/aar/*/; do
  [ -s "$x/R.txt" ] || continue
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
  [ -d "$x/res" ] && res+=(-S "$x/res")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)

# Robolectric reads the manifest inside resources.ap_: the app's, plus the activity that
# ui-test-manifest adds for tests (createComposeRule hosts its content in it)
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true"/>\n    </application>#' \
  src/main/AndroidManifest.xml > "$T/manifest/AndroidManifest.xml"
rm -rf "$T/generated-sources/r"/*
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$T/manifest/AndroidManifest.xml" -I "$FW" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" -S src/main/res "${res[@]}" --extra-packages "$extra"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$T/manifest/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.valrador.iptv
P
