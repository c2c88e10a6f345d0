#!/usr/bin/env bash
# Makes R (constant ids) and the resource APK with Debian's aapt from src/main/res and the AARs' res,
# and writes the test_config.properties through which Robolectric loads them.
set -e
root=$1
target=$2
aars=$root/libs/target/aar
framework=/usr/share/android-framework-res/framework-res.apk
res_args=(-S "$root/src/main/res")
[ -d "$root/src/main/assets" ] && res_args+=(-A "$root/src/main/assets")
packages=(com.lanmetro.base.ui com.lanmetro.base.wrapper com.lanmetro.common.library com.lanmetro.base.ui.widget.swipeview)
for dir in "$aars"/*/; do
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
  res_args+=(-S "$dir/res")
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  # androidx.cardview.R is a first-commit file with fixed numbers
  [ "$package" = androidx.cardview ] || packages+=("$package")
done
rm -rf "$target/generated-sources/r" && mkdir -p "$target/generated-sources/r" "$target/generated-test-resources/com/android/tools"
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" "${res_args[@]}" -I "$framework" \
  -J "$target/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_"
cat > "$target/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.zendavel.qsyncpro
PROPS
