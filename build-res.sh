#!/usr/bin/env bash
# Build step run by the pom (generate-sources): unpacks the support library AARs copied into
# $1/aar, puts their classes.jar into $1/classes (Robolectric's test AARs into $1/test-classes),
# and compiles the app's resources with Debian's aapt into R.java and a resource package.
set -euo pipefail
target=$1 framework=$2
mkdir -p "$target/aar-unpacked" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res=(-S src/main/res)
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar-unpacked/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    case "$name" in
      androidx.test*) out="$target/test-classes" ;;
      *) out="$target/classes" ;;
    esac
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out" -x 'META-INF/*' || [ $? = 11 ]
  fi
  case "$name" in androidx.test*) continue ;; esac
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
done
aapt package -f -m --auto-add-overlay \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout:android.support.mediacompat \
  -M src/main/AndroidManifest.xml "${res[@]}" -I "$framework" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
