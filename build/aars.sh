#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (and target/test-aars) into the class folders,
# then makes R and target/resources.ap_ from the app's and the AARs' res with Debian's aapt.
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar
mkdir -p $t/aar $t/classes $t/test-classes $t/generated-sources/r
res=()
pkgs=()
unpack() {
  local d=$t/aar/$(basename "$1" .aar)
  unzip -qo "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    unzip -qo "$j" -d "$2"
  done
  rm -rf "$2/META-INF"
  # The support library AARs are there for their classes alone (Glide 3 names them).
  case "$d" in */support-*) return ;; esac
  if [ -d "$d/res" ]; then
    # aapt v1 takes the blank text before an attr's first flag or enum for a second definition.
    if [ -f "$d/res/values/values.xml" ]; then
      perl -0pi -e 's/>\s+<(flag|enum)\b/><$1/g' "$d/res/values/values.xml"
    fi
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
}
for a in $t/aars/*.aar; do unpack "$a" $t/classes; done
for a in $t/test-aars/*.aar; do unpack "$a" $t/test-classes; done
# The R classes of these two packages are in the source tree with their own numbers.
extra=$(printf '%s\n' "${pkgs[@]}" | grep -vx -e com.dralanor.gokillswitch -e com.google.android.gms.identity | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$extra" -J $t/generated-sources/r -F $t/resources.ap_
