#!/usr/bin/env bash
# Unpacks the .aar libraries that Maven copied, puts their classes on the classpath (the classes
# folder) and makes R for the app and the libraries with Debian's aapt.
# Usage: aapt.sh <aar dir> <R source dir> <classes dir> <resource apk>
set -eu
aars=$1 gen=$2 classes=$3 apk=$4
cd "$(dirname "$0")/.."
mkdir -p "$gen" "$classes"
libres=()
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
  [ -d "$dir/res" ] && libres+=(-S "$dir/res")
done
packages=android.support.v7.appcompat:android.support.compat:android.support.coreui:android.support.coreutils
packages=$packages:android.support.fragment:android.support.mediacompat:android.support.graphics.drawable
packages=$packages:android.support.graphics.drawable.animated
aapt package -f -m -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res "${libres[@]}" \
  --auto-add-overlay --extra-packages "$packages" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F "$apk"
