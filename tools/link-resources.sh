#!/usr/bin/env bash
# Unpacks the library AARs that Maven copied to target/aars, puts their classes on the class
# paths (target/classes), and links the app's resources with the AARs' ones using Debian's aapt:
# R.java for the app and each library package, and the resources apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"
res_dirs=()
packages=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar/$name"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$T/classes"; fi
  done
  if [ -f "$dir/classes.jar" ]; then packages+=($(unzip -p "$dir/classes.jar" | grep -aoE '(androidx|com/google/android)/[A-Za-z0-9_/]+/R\$' | sed 's#/R\$$##; s#/#.#g' | sort -u || true)); fi
  if [ -d "$dir/res" ]; then
    # aapt v1 rejects three forms in these AARs; each rewrite keeps the meaning.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g; s#(<attr) format="[^"]*" (name="android:[^"]+")#\1 \2#g; s#(<attr name="android:[^"]+") format="[^"]*"#\1#g' {} +
    find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    res_dirs+=(-S "$dir/res")
  fi
done
# androidx.cardview's R is the project's own (src/main/java/androidx/cardview/R.java).
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -vx 'androidx.cardview' | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$extra" \
  -S src/main/res "${res_dirs[@]}"
echo "android_resource_apk=$(pwd)/$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
