#!/usr/bin/env bash
# Unpacks the AARs (classes into the class output, res for aapt) and runs Debian's aapt once:
# R.java for the app and every AAR package, the resource apk, and Robolectric's test_config.properties.
set -euo pipefail
aars=$1 gen=$2 classes=$3 testclasses=$4 framework=$5
cd "$(dirname "$0")"
mkdir -p "$gen" "$classes" "$testclasses/com/android/tools" "$aars/assets"
res=() pkgs=()
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$framework" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$gen" -F "$aars/resources.apk"
cat > "$testclasses/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$aars/assets
android_resource_apk=$aars/resources.apk
android_custom_package=com.lanvitix.bgppdv
PROPS
