#!/bin/bash
# Unpacks the support library's AARs (Maven puts no AAR on a class path), runs Debian's aapt on
# the app's and the libraries' resources, and tells Robolectric where the resource package is.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res=() pkgs=()
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for aar in "$T"/aars/$scope/*.aar; do
    dir=$T/aars/unpacked/$(basename "$aar" .aar)
    rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
    if [ $scope = main ]; then
      [ -n "$(find "$dir/res" -type f 2>/dev/null | head -1)" ] && res+=(-S "$dir/res")
      [ -s "$dir/R.txt" ] && pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
  done
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/app.ap_" -A src/main/assets -0 mp3 -0 ogg -0 wav -0 m4a
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/app.ap_
android_merged_manifest=$PWD/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.mivorio.dev546104.app987706
PROPS
