#!/usr/bin/env bash
# Run by Maven in generate-sources. Unpacks the AARs that maven-dependency-plugin copied to
# target/aar, puts their classes into target/classes (Maven puts no AAR on a class path), and has
# Debian's aapt make R (for the app and for each AAR's own package) and the resource APK that
# Robolectric reads.
set -euo pipefail
t=target
rm -rf $t/generated-sources/r
mkdir -p $t/classes $t/generated-sources/r
res=() pkgs=()
for d in $t/aar/*/; do
    unzip -qo "$d"*.aar classes.jar 'res/*' AndroidManifest.xml -d "$d" || [ $? = 11 ]  # 11: no res
    [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -x META-INF/MANIFEST.MF -d $t/classes
    if [ -d "$d/res" ]; then
        # aapt reads <item type="id" .../> but not the short form <id .../>.
        find "$d/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$d/res")
        pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/generated-sources/r -F $t/resources.ap_
