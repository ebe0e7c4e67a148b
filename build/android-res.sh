#!/usr/bin/env bash
# Build step run by Maven at generate-sources: unpacks the support AARs and the viewpagerindicator apklib,
# puts their classes on the class path (the build's classes folder), runs Debian's aapt to make R and the
# resource apk, and writes the test_config.properties by which Robolectric finds the manifest and resources.
# Usage: android-res.sh <project dir> <build dir>
set -euo pipefail
base=$1; out=$2
deps=$out/android-deps; work=$out/android; classes=$out/classes
rm -rf "$work"; mkdir -p "$work/aar" "$work/gen" "$classes" "$out/test-classes/com/android/tools"
res=(-S "$base/src/main/res"); pkgs=()
for aar in "$deps"/*.aar; do
  d=$work/aar/$(basename "$aar" .aar); mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$classes" -x 'META-INF/*' >/dev/null 2>&1 || true
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res"); pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
for apklib in "$deps"/*.apklib; do
  d=$work/vpi; mkdir -p "$d"; unzip -q -o "$apklib" -d "$d"
  res+=(-S "$d/res"); pkgs+=(com.viewpagerindicator)
  mkdir -p "$work/gen/com/viewpagerindicator"
  cp "$d"/src/com/viewpagerindicator/{TitlePageIndicator,PageIndicator}.java "$work/gen/com/viewpagerindicator/"
done
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$work/gen" -F "$work/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# the sources hold their own copy of this generated class (full/Manifest.java)
rm -f "$work/gen/org/welvovan/mangawatchman/full/Manifest.java"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$work/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=org.welvovan.mangawatchman.full
PROPS
