#!/bin/bash
# Starts the stand-in launcher (see README.md) from run/: ./launch.sh client|server|neo|fabric|port <version> [options]
# Needs a build first (mvn -B verify).
set -e
cd "$(dirname "$0")"
[ -f target/runtime-classpath.txt ] || mvn -B -q dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/runtime-classpath.txt
mkdir -p run
cd run
exec java -cp "../target/classes:$(cat ../target/runtime-classpath.txt)" standin.Launcher "$@"
