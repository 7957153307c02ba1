#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that copy-dependencies put in target/aar into
# target/classes and links the app's, Capacitor's and the AARs' resources with Debian's aapt.
set -euo pipefail
cap=node_modules/@capacitor/android/capacitor/src/main
out=target/generated-sources/r
mkdir -p target/classes "$out"
res=(-S src/main/res -S "$cap/res")
pkgs=com.getcapacitor.android
for aar in target/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -q "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes
  pkgs+=:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
  [ -n "$(ls -A "$dir/res" 2>/dev/null)" ] || continue
  # aapt 1 knows neither the <id name=".."/> shorthand nor API 31's android:lStar.
  find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
    -e 's/<attr name="android:lStar"\/>/<attr format="float" name="android_lStar"\/>/' {} +
  res+=(-S "$dir/res")
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A src/main/assets -A "$cap/assets" \
  --extra-packages "$pkgs" -J "$out" -F target/resources.ap_
# The committed R.java stays; the linked ids must equal its ids.
for id in $(grep -o '[A-Za-z_]*=0x[0-9a-f]*' src/main/java/com/prirorio/smart/R.java); do
  grep -q "int $id;" "$out/com/prirorio/smart/R.java" || { echo "resource id moved: $id"; exit 1; }
done
rm "$out/com/prirorio/smart/R.java"
