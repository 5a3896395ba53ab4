#!/usr/bin/env bash
# Run by Maven after dependency:copy-dependencies (see pom.xml). Maven can put no .aar on a class
# path, so this extracts each AAR's classes into target/classes (test-only AARs into
# target/test-classes), packages the app's resources with the libraries' through aapt, which also
# writes the libraries' R classes, and tells Robolectric where the manifest and resources are.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
unpacked=$target/aar/unpacked
rm -rf "$unpacked" "$target/generated-sources/r"
mkdir -p "$unpacked" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res=()
packages=()
for scope in main test; do
  classes=$target/classes
  [ "$scope" = test ] && classes=$target/test-classes
  for aar in "$target/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$unpacked/$scope-$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    # unzip exits 1 on warnings alone, such as an empty jar.
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$classes" || [ $? -eq 1 ]; fi
    if [ "$scope" = main ] && [ -d "$dir/res" ]; then
      # aapt 1 reads a bare <id name="x"/> as an unknown tag.
      find "$dir/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
      res+=(-S "$dir/res")
      packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done

# Debian's framework is Android 10; android:lStar (API 31) is declared with its platform id.
lstar=$target/aar/lstar
mkdir -p "$lstar/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' >"$lstar/AndroidManifest.xml"
cat >"$lstar/res/values/attrs.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$lstar/AndroidManifest.xml" -S "$lstar/res" -I "$framework" -F "$lstar.apk"

# The app's own R.java stays as written; R classes are generated for the libraries only.
aapt package -f --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" -S "$base/stubs/res" "${res[@]}" -I "$framework" -I "$lstar.apk" \
  -F "$target/resources.apk" -m -J "$target/generated-sources/r" \
  --custom-package com.facebook.react --extra-packages "$(IFS=:; echo "${packages[*]}")"

cat >"$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_custom_package=com.prinevel.library.tv
PROPS
