#!/usr/bin/env bash
# Unpacks the support library's AARs (Maven puts none on a class path), makes R and the resource
# apk with Debian's aapt, and writes the config Robolectric reads. Args: AAR folder, R source folder.
set -euo pipefail
aars=$1; gen=$2; target=target
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$gen"
res_args=(); packages=()
for aar in "$aars"/*.aar; do
  dir="${aar%.aar}"
  rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
  out="$target/classes"
  case "$(basename "$dir")" in androidx.test*) out="$target/test-classes" ;; esac
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out" -x 'META-INF/*'
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res") &&
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J "$gen" \
  -F "$target/resources.ap_" --extra-packages "$extra"
base=$(pwd)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_resources=$base/src/main/res
android_merged_assets=$base/src/main/assets
android_resource_apk=$base/$target/resources.ap_
android_custom_package=com.zalvadex.koplopalapa
PROPS
