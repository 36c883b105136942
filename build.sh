#!/usr/bin/env bash
# bash build.sh compile            R from the resources, then Kotlin (src/main/java + stubs/) and the tests; errors only
# bash build.sh test [mvn args]    the Robolectric tests (e.g. -Dtest=ClassName)
# bash build.sh start              starts the app as its launcher would and prints the first screen
# Every Maven run is serialised with a lock (several people build in one tree). Offline when ~/.m2 has it all.
set -uo pipefail
cd "$(dirname "$0")"
cmd=${1:-test}; shift || true

mvn_run() {  # offline first; online once when something has not been downloaded yet
  local out rc
  out=$(flock /tmp/naka-build.lock mvn -B -o -Dstyle.color=never "$@" 2>&1); rc=$?
  if [ $rc -ne 0 ] && grep -q 'offline mode\|has not been downloaded' <<<"$out"; then
    out=$(flock /tmp/naka-build.lock mvn -B -Dstyle.color=never "$@" 2>&1); rc=$?
  fi
  printf '%s\n' "$out" | sed -e 's/\x1b\[[0-9;]*m//g'
  return $rc
}

compact() {  # each compiler error once, as path:(line, col) message; else Maven's own error lines
  local out; out=$(cat)
  local errs; errs=$(grep -E '^\[ERROR\] /.*: \([0-9]+, [0-9]+\) |^\[ERROR\] /.*\.java:\[[0-9]+' <<<"$out" \
    | grep -v '\.kt:\[' | sed 's/^\[ERROR\] //' | awk '!seen[$0]++')
  grep -E '^genres:|^aapt failed|: error: ' <<<"$out" | sort -u
  if [ -n "$errs" ]; then
    printf '%s\n' "$errs"
    echo "$(wc -l <<<"$errs") errors in $(cut -d: -f1 <<<"$errs" | sort -u | wc -l) files"
  else
    grep -E '^\[ERROR\]' <<<"$out" | grep -vE 'Help 1|re-run Maven|full stack trace|For more information|^\[ERROR\] *$|^\[ERROR\] -> ' | head -40
  fi
}

case "$cmd" in
  compile)
    start=$(date +%s)
    out=$(mvn_run -q test-compile); rc=$?
    compact <<<"$out"
    [ $rc -eq 0 ] && echo "compile OK ($(( $(date +%s) - start )) s)" || echo "compile FAILED ($(( $(date +%s) - start )) s)"
    exit $rc ;;
  test)
    mvn_run test "$@" | awk '/requires Java 21/ {next} /^\[INFO\]/ && !/Tests run|Running |T E S T S|Results|BUILD|Total time|Tests in error|Failed tests/ {next} {print}'
    exit "${PIPESTATUS[0]}" ;;
  start)
    out=$(mvn_run -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false "$@"); rc=$?
    if [ $rc -ne 0 ]; then
      if grep -q 'Tests run:' <<<"$out"; then  # compiled and ran: what it printed, then the first stack trace
        printf '%s\n' "$out" | grep -vE '^\[|requires Java 21' | head -40
      else compact <<<"$out"; fi
      echo "start FAILED"; exit $rc
    fi
    printf '%s\n' "$out" | grep -vE '^\[(INFO|WARNING)\]|requires Java 21' ;;
  *) echo "usage: bash build.sh compile | test [mvn args] | start" >&2; exit 2 ;;
esac
