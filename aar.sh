#!/usr/bin/env bash
# Run by Maven before compiling. Unpacks the AndroidX AARs that Maven copied to target/aar, packages
# their resources with the app's through Debian's aapt, and puts their classes and R classes where
# javac and surefire see them. Robolectric finds the manifest and resource apk through
# com/android/tools/test_config.properties.
set -euo pipefail
t=$PWD/target
rm -rf "$t/aars" "$t/gen"
mkdir -p "$t/aars" "$t/gen" "$t/classes" "$t/test-classes/com/android/tools"
res=() packages=()
for aar in "$t"/aar/*.aar; do
    dir=$t/aars/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    # Robolectric's own AARs go with the test classes.
    out=$t/classes
    [[ $dir == */monitor-* || $dir == */espresso-* ]] && out=$t/test-classes
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
    if [ -d "$dir/res" ]; then
        # aapt 1 refuses the <id name="x"/> shorthand.
        find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
        res+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    -A src/main/assets --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$t/gen" -F "$t/app.apk"
# The app's own R.java is kept; aapt's copy of it is dropped.
rm "$t/gen/app/tordetra/R.java"
javac -d "$t/classes" $(find "$t/gen" -name R.java)
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/app.apk
android_custom_package=app.tordetra
PROPS
