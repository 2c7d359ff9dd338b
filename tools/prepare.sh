#!/usr/bin/env bash
# Run by Maven before compiling: brings Capacitor's sources (npm), unpacks the AARs in target/aar
# (classes into target/classes, resources fixed for aapt v1) and makes the resource table and the
# libraries' R classes with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf target/aar-x target/gen target/assets
mkdir -p target/gen target/classes target/test-classes target/assets target/aar-x
res=(-S src/main/res -S $cap/res)
pkgs=com.getcapacitor.android
for aar in target/aar/*.aar; do
  n=$(basename "$aar" .aar) d=target/aar-x/$n out=target/classes
  case $n in monitor-* | espresso-*) out=target/test-classes ;; esac
  unzip -qo "$aar" -d "$d"
  unzip -qo "$d/classes.jar" -d $out
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
  [ -d "$d/res" ] || continue
  # aapt v1 lacks the API 31 attributes of these, and takes ids only as items.
  rm -rf "$d/res/values-v31"
  find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"\/>/d' {} +
  res+=(-S "$d/res")
done
aapt package -f -m -J target/gen -M src/main/AndroidManifest.xml "${res[@]}" --auto-add-overlay \
  --extra-packages "$pkgs" -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
# The app's own R.java is committed.
rm target/gen/net/ixtevex/tanote/R.java
cp -r src/main/assets/. $cap/assets/. target/assets/
