#!/usr/bin/env bash
# Developer check: compiles every Java file under src/main/java and stubs/ (in the build or not)
# against the libraries and the generated R, and writes javac's errors to $OUT/errors.txt with a
# count per file in $OUT/per-file.txt. Needs one `mvn -q generate-sources` (R and unpacked AARs).
# Usage: build/check.sh [outdir]   (default /tmp/check-$USER-$$)
set -uo pipefail
cd "$(dirname "$0")/.."
OUT=${1:-/tmp/check-$$}
rm -rf "$OUT/classes"; mkdir -p "$OUT/classes"
[ -d target/aar ] || { echo "run: mvn -q generate-sources  (once)"; exit 1; }
GEN="$OUT" UNPACK=0 bash build/android.sh >"$OUT/aapt.log" 2>&1 || { echo "aapt failed:"; grep -v caution "$OUT/aapt.log" | tail -20; exit 1; }
[ -f target/cp.txt ] || mvn -q dependency:build-classpath -Dmdep.outputFile=target/cp.txt >/dev/null
# the Kotlin files first (in a copy of the tree), so that javac sees their classes
bash build/check-kotlin.sh "$OUT/kotlin" > "$OUT/kotlin-errors.txt" 2>&1
[ -s "$OUT/kotlin-errors.txt" ] && echo "Kotlin errors: see $OUT/kotlin-errors.txt"
find src/main/java stubs "$OUT/generated-sources/r" -name '*.java' 2>/dev/null | grep -v '\.2\.java$' > "$OUT/files.txt"
javac -nowarn -Xmaxerrs 100000 -encoding UTF-8 -proc:none -d "$OUT/classes" \
  -cp "$OUT/kotlin/target/classes:target/classes:$(cat target/cp.txt)" @"$OUT/files.txt" > "$OUT/errors.txt" 2>&1
grep -E '^[^ ].*\.java:[0-9]+: error' "$OUT/errors.txt" | cut -d: -f1 | sort | uniq -c | sort -rn > "$OUT/per-file.txt"
echo "errors: $(grep -c ': error' "$OUT/errors.txt") in $(wc -l < "$OUT/per-file.txt") files; see $OUT/errors.txt, $OUT/per-file.txt"
