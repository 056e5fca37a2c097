#!/usr/bin/env bash
# Android-less build step, run by Maven (exec-maven-plugin) in generate-sources.
#  - unpacks every AAR that maven-dependency-plugin copied to target/aars/{main,test}
#  - puts each AAR's classes.jar (and libs/*.jar) into target/classes (main) or target/test-classes (test)
#  - aapt v1: compiles the app's res and every AAR's res, writes R.java for the app and for each AAR
#    package (--extra-packages) and the resource APK (with assets) that Robolectric reads
#  - aidl: src/main/aidl/**/*.aidl -> target/generated-sources/aidl
#  - gcc: stubs/dsp/*.c -> target/native/libDSP.so (the DSP library that PEQ loads)
#  - writes com/android/tools/test_config.properties for Robolectric
# Needs (Debian): aapt aidl android-framework-res gcc unzip
set -euo pipefail
BASE=$(cd "$1" && pwd)
T=$2
JAVA_HOME_DIR=$3
FW=/usr/share/android-framework-res/framework-res.apk
SRC=$BASE/src/main

for tool in aapt aidl gcc unzip; do
  command -v $tool >/dev/null || { echo "prepare.sh: '$tool' missing (apt-get install aapt aidl android-framework-res gcc unzip)" >&2; exit 1; }
done
[ -f "$FW" ] || { echo "prepare.sh: $FW missing (apt-get install android-framework-res)" >&2; exit 1; }

EX=$T/aar
rm -rf "$EX" "$T/generated-sources/r" "$T/generated-sources/aidl"
mkdir -p "$EX" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/generated-sources/aidl" "$T/native"

res_args=(-S "$SRC/res")
pkgs=()
unpack() { # $1 = aar file, $2 = class output dir
  local name dir
  name=$(basename "$1" .aar)
  dir=$EX/$name
  mkdir -p "$dir"
  unzip -q -o "$1" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$2"
  for j in "$dir"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$2"; done
  if [ "$2" = "$T/classes" ] && [ -d "$dir/res" ] && [ -n "$(find "$dir/res" -type f -print -quit)" ]; then
    res_args+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
}
shopt -s nullglob
# sorted for a deterministic overlay order; the app's own res/ comes first and wins
for a in $(ls "$T"/aars/main/*.aar | sort); do unpack "$a" "$T/classes"; done
for a in "$T"/aars/test/*.aar; do unpack "$a" "$T/test-classes"; done

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$SRC/AndroidManifest.xml" -I "$FW" \
  "${res_args[@]}" -A "$SRC/assets" \
  --extra-packages "$extra" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"

aidl_files=$(cd "$SRC/aidl" && find . -name '*.aidl' | sort)
for f in $aidl_files; do
  aidl -I"$SRC/aidl" -o"$T/generated-sources/aidl" "$SRC/aidl/$f"
done

gcc -shared -fPIC -O2 -Wall -Werror -I"$JAVA_HOME_DIR/include" -I"$JAVA_HOME_DIR/include/linux" \
  -o "$T/native/libDSP.so" "$BASE"/stubs/dsp/*.c

pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$SRC/AndroidManifest.xml" | head -1)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$SRC/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$pkg
PROPS
