# Unpacks the AARs that Maven copied to target/aar: their classes go to target/classes
# (androidx.test's to target/test-classes), their res dirs to aapt, which makes R and
# target/resources.ap_. aapt 1 needs three rewrites of the library resources.
# Every resource keeps the id that AppResources gives it, through values/public.xml made from it.
set -e
T=target; rm -rf $T/lib $T/res; mkdir -p $T/lib $T/classes $T/test-classes $T/gen $T/test-classes/com/android/tools
cp -r src/main/res $T/res
awk 'BEGIN { print "<resources>" } / class [a-z]+ \{/ { type = $5 }
  / int [A-Za-z_]+ = [0-9]+;/ { name = $4; if (type == "style") gsub("_", ".", name)
    if (type == "id") print "<item type=\"id\" name=\"" name "\"/>"
    printf "<public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, name, $6 }
  END { print "</resources>" }' src/main/java/com/solbevia/AppResources.java > $T/res/values/public.xml
res=; pkgs=
for aar in $T/aar/*.aar; do
  d=$T/lib/$(basename $aar .aar); unzip -qo $aar -d $d
  case $d in *androidx.test.*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $out
  pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
  [ -d $d/res ] || continue
  find $d/res -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
    -e 's/\(<attr [^>]*\)format="[^"]*" \(name="android:\)/\1\2/g' \
    -e 's/\(<attr name="android:[^"]*"\) format="[^"]*"/\1/g' {} +
  find $d/res -path '*/layout*' -name '*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
  res="$res -S $d/res"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S $T/res $res \
  --extra-packages ${pkgs#:} -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/gen -F $T/resources.ap_
javac -nowarn -d $T/classes $(find $T/gen -name '*.java')
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.solbevia\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
