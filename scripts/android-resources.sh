#!/usr/bin/env bash
# Run by the build (generate-sources): unpacks the AARs, compiles and links src/main/res and the resources of
# every AAR with Debian's aapt2, writes an R class for each package, puts the AARs' classes where javac and
# surefire see them, and tells Robolectric where the manifest and the linked resources are.
set -eu
target=$1
base=$(cd "$target/.." && pwd)
aapt2=/usr/lib/android-sdk/build-tools/debian/aapt2
out=$target/android
rm -rf "$out" "$target/generated-sources/r"
mkdir -p "$out" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
links=() packages=()
for file in "$target"/aars/*.aar; do
  name=$(basename "$file" .aar)
  aar=$out/aar/$name
  mkdir -p "$aar" && unzip -qo "$file" -d "$aar"
  if [ -f "$aar/classes.jar" ]; then (cd "$target/classes" && jar xf "$aar/classes.jar"); fi
  if [ -d "$aar/res" ]; then
    "$aapt2" compile --dir "$aar/res" -o "$out/$name.zip"
    links+=(-R "$out/$name.zip")
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
done
"$aapt2" compile --dir "$base/src/main/res" -o "$out/app.zip"
"$aapt2" link -o "$out/resources.ap_" -I /usr/share/android-framework-res/framework-res.apk \
  --manifest "$base/src/main/AndroidManifest.xml" "${links[@]}" -R "$out/app.zip" --auto-add-overlay --warn-manifest-validation \
  --java "$target/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.galrovex.teacher
PROPERTIES
