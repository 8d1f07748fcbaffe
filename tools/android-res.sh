#!/usr/bin/env bash
# Does what the Android Gradle plugin would do for this Maven build: puts the classes of the AAR
# dependencies on the class path (test-only AARs on the test class path), links the app's res/
# with the AARs' res/ through Debian's aapt into R classes and a resource package (app.ap_) that
# Robolectric loads.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
work="$target/aar"
mkdir -p "$target/classes" "$target/test-classes" "$work"

unpack() { # aar file, class output folder
  local name dir
  name="$(basename "$1" .aar)"
  dir="$work/$name"
  [ -f "$dir/.done" ] && return 0
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -q -o "$1" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
  done
  if [ -d "$dir/res" ]; then
    # Debian's aapt 10 refuses the <id name="x"/> shorthand and android:lStar (API 31).
    grep -rlE '<id name=|android:lStar' "$dir/res" | while read -r f; do
      sed -i -E 's#<id name="([^"]+)" */>#<item name="\1" type="id"/>#g;
        s#<attr name="android:lStar" */>#<attr name="android_lStar" format="float"/>#g;
        s#android:lStar#android_lStar#g' "$f"
    done || true
  fi
  touch "$dir/.done"
}

for aar in "$target"/aars/main/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/aars/all/*.aar; do
  [ -f "$target/aars/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

res_args=(-S "$base/src/main/res")
packages=()
for aar in "$target"/aars/main/*.aar; do
  dir="$work/$(basename "$aar" .aar)"
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

gen="$target/generated-sources/r"
rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$gen" -F "$target/app.ap_"
javac -nowarn -d "$target/classes" $(find "$gen" -name R.java)
