#!/usr/bin/env bash
# Fetches the AARs of build/aars.txt, unpacks their classes into target/classes (test AARs into
# target/test-classes), links all resources with aapt into target/resources.ap_ and compiles the
# libraries' R classes. The committed com.landavio.vpn.R stays as it is.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target/aar
[ -f $T/done ] && exit 0
rm -rf $T; mkdir -p $T/gen target/classes target/test-classes
aars() { grep -v '^#' build/aars.txt | while read -r scope g v arts; do for a in $arts; do echo "$scope $g $a $v"; done; done; }
deps=$(aars | while read -r scope g a v; do
  echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type>"
  echo "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
done)
cat > $T/pom.xml <<POM
<project><modelVersion>4.0.0</modelVersion><groupId>local</groupId><artifactId>aars</artifactId>
<version>1</version><dependencies>$deps</dependencies></project>
POM
mvn -B -q -f $T/pom.xml org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies -DoutputDirectory="$PWD/$T/files"
ress=() pkgs=()
while read -r scope g a v; do
  d=$T/x/$g.$a; mkdir -p $d; unzip -qo $T/files/$a-$v.aar -d $d
  out=target/classes; [ "$scope" = test ] && out=target/test-classes
  for j in $d/classes.jar $d/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d $out; fi; done
  if [ "$scope" = main ] && [ -d $d/res ] && [ -n "$(ls $d/res)" ]; then
    # aapt 10 reads neither <id name=".."/> nor the API 31 attr lStar.
    find $d/res -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; /android:lStar/d' {} +
    ress+=(-S $d/res); pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)")
  fi
done < <(aars)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${ress[@]}" \
  -J $T/gen -F target/resources.ap_ --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm $T/gen/com/landavio/vpn/R.java
javac -nowarn -d target/classes $(find $T/gen -name R.java)
touch $T/done
