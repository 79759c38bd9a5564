# Run by Maven at generate-sources: unpacks the AARs that copy-dependencies put in target/dependency,
# then makes R and the resource apk with Debian's aapt, and tells Robolectric where they are.
set -e
t=target
rm -rf $t/aar
mkdir -p $t/aar/assets $t/generated-sources/r $t/classes $t/test-classes/com/android/tools
res=() packages=()
for aar in $t/dependency/*/*.aar; do
  dir=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  case $aar in */test/*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d $out
  [ ! -d "$dir/assets" ] || cp -r "$dir/assets/." $t/aar/assets
  if [ -d "$dir/res" ]; then
    res+=(-S "$dir/res")
    packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"))
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A $t/aar/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/resources.apk --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.apk
android_custom_package=com.selverel
EOF
