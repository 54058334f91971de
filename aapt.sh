#!/usr/bin/env bash
# Build step for what Maven can't do with AARs: puts each AAR's classes.jar into the class output
# (the test-scope ones into the test output) and links the app's and the AARs' resources with
# Debian's aapt, writing the R classes and target/app.ap_ that Robolectric loads.
set -euo pipefail
target=$1
gen=$target/generated-sources/r
mkdir -p "$target/classes" "$target/test-classes" "$gen"
res_args=()
packages=ru.lorvator.coreapp
for kind in main test; do
  out=$target/classes
  [ "$kind" = test ] && out=$target/test-classes
  for aar in "$target"/aars/$kind/*.aar; do
    [ -e "$aar" ] || continue
    dir=$target/aars/$kind/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out"
    if [ "$kind" = main ]; then
      [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
      packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    fi
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$target/app.ap_" \
  --extra-packages "$packages"
