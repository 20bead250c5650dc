#!/bin/sh
# Run by exec-maven-plugin at generate-sources, in the project directory, right after
# maven-dependency-plugin copied every AAR to target/dependency/<scope>/<groupId>.<artifactId>-<version>.aar
set -eu
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
T=$PWD/target
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r"
res="" pkgs=""
for aar in "$T"/dependency/*/*.aar; do
  d=${aar%.aar}; mkdir -p "$d"
  (cd "$d" && jar xf "$aar")                                    # an AAR is a zip
  case $aar in */dependency/test/*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  (cd "$out" && jar xf "$d/classes.jar")                        # its classes -> class path
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then               # its resources -> aapt -S, and an R class
    res="$res -S $d/res"
    pkgs="$pkgs${pkgs:+:}$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I "$FW" -J "$T/generated-sources/r" --extra-packages "$pkgs" -F "$T/resources.ap_"
rm -rf "$T/dependency"   # a changed dependency list must not leave a stale AAR for the next build
