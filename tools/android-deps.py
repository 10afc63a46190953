#!/usr/bin/env python3
"""Puts the libraries of tools/deps/pom.xml on the project's class paths, as Gradle would.

Maven puts no AAR on a class path, and many POMs name AARs without their type. So this script
1. resolves the tree of tools/deps/pom.xml and takes the highest version of every library seen
   (Gradle's rule), repeating until the managed versions settle;
2. downloads each library with its real packaging;
3. installs each AAR's classes.jar into the local repository as flat.<group>:<artifact>:<version>
   and extracts its res/ and R.txt to .android-deps/aars/ for aapt;
4. writes the aggregator POMs flat:wordmate-main:1 and flat:wordmate-test:1 that pom.xml depends on.
Run it before mvn on a new machine, or when tools/deps/pom.xml changes.
"""
import os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
WORK = os.path.join(ROOT, '.android-deps')
DEPS = os.path.join(ROOT, 'tools', 'deps', 'pom.xml')
MVN = ['mvn', '-B', '-q', '-Dstyle.color=never'] + os.environ.get('MVN_ARGS', '').split()
DEP_PLUGIN = 'org.apache.maven.plugins:maven-dependency-plugin:3.8.1'
LIFECYCLE = ['common', 'common-jvm', 'common-java8', 'runtime', 'runtime-android', 'runtime-ktx',
             'runtime-ktx-android', 'runtime-compose', 'runtime-compose-android', 'viewmodel',
             'viewmodel-android', 'viewmodel-ktx', 'viewmodel-compose', 'viewmodel-compose-android',
             'viewmodel-savedstate', 'viewmodel-savedstate-android', 'livedata', 'livedata-core',
             'livedata-core-ktx', 'livedata-ktx', 'process', 'service']
COMPOSE = {'ui': ['ui', 'ui-graphics', 'ui-text', 'ui-unit', 'ui-geometry', 'ui-util', 'ui-test', 'ui-test-junit4',
                   'ui-tooling-preview', 'ui-test-manifest'],
           'foundation': ['foundation', 'foundation-layout'], 'runtime': ['runtime', 'runtime-saveable', 'runtime-annotation'],
           'animation': ['animation', 'animation-core'], 'material': ['material-ripple']}
RANGES = {}
LINE = re.compile(r'([\w.\-]+):([\w.\-]+):(jar|aar|pom|bundle):(?:[\w.\-]+:)?([\w.\-+]+):(compile|runtime|test|provided)')


def repo():
    out = subprocess.run(MVN + ['help:evaluate', '-Dexpression=settings.localRepository', '-DforceStdout'],
                         capture_output=True, text=True, cwd=WORK).stdout
    out = re.sub(r'\x1b\[[0-9;]*m', '', out).strip()
    return out or os.path.expanduser('~/.m2/repository')


def vkey(v):
    parts = re.split(r'[.\-]', v)
    return [(0, int(p), '') if p.isdigit() else (-1, 0, p) for p in parts] + [(0, 0, '')]


def managed(versions):
    rows = []
    for (g, a), v in sorted(versions.items()):
        for t in ('jar', 'aar'):
            rows.append(f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId>'
                        f'<version>{v}</version><type>{t}</type></dependency>')
    return '\n'.join(rows)


def tree(versions):
    text = open(DEPS).read()
    pins = {('androidx.lifecycle', f'lifecycle-{a}'): '2.9.4' for a in LIFECYCLE}
    pins.update({(f'androidx.compose.{g}', a + s): '1.11.4' for g, arts in COMPOSE.items()
                 for a in arts for s in ('', '-android', '-jvm', '-desktop')})
    pins.update(RANGES)
    pins.update(versions)
    text = text.replace('<!-- LIFECYCLE -->', managed(pins))
    path = os.path.join(WORK, 'tree-pom.xml')
    open(path, 'w').write(text)
    out = os.path.join(WORK, 'tree.txt')
    run = subprocess.run(MVN + ['-f', path, f'{DEP_PLUGIN}:tree', '-Dverbose', f'-DoutputFile={out}'],
                         capture_output=True, text=True)
    if run.returncode:
        conflict = re.search(r'Could not resolve version conflict among \[(.*)\]', run.stdout)
        if not conflict:
            sys.exit(run.stdout + run.stderr)
        # A hard range clashes: pin every library it names at its highest version, as Gradle picks.
        for g, a, v in re.findall(r'([\w.\-]+):([\w.\-]+):(?:jar|aar):\[?([\w.\-]+)', conflict.group(1)):
            if vkey(v) > vkey(RANGES.get((g, a), '0')):
                RANGES[(g, a)] = v
        return tree(versions)
    seen = {}
    for line in open(out):
        for g, a, t, v, scope in LINE.findall(line):
            m = re.search(r'omitted for conflict with ([\w.\-+]+)', line)
            for ver in {v, m.group(1)} if m else {v}:
                old = seen.get((g, a))
                test = scope == 'test'
                if old is None or vkey(ver) > vkey(old[0]):
                    seen[(g, a)] = (ver, test and (old is None or old[1]))
                elif not test:
                    seen[(g, a)] = (old[0], False)
    return seen


def packaging(local, g, a, v):
    pom = os.path.join(local, *g.split('.'), a, v, f'{a}-{v}.pom')
    m = re.search(r'<packaging>\s*([\w-]+)\s*</packaging>', open(pom).read()) if os.path.exists(pom) else None
    return m.group(1) if m else 'jar'


def write(path, text):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    open(path, 'w').write(text)


def pom(g, a, v, deps=''):
    return (f'<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
            f'<groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>'
            f'<packaging>{"pom" if deps else "jar"}</packaging><dependencies>{deps}</dependencies></project>\n')


def dep(g, a, v, t='jar'):
    return (f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>{t}</type>'
            f'<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>\n')


def main():
    os.makedirs(WORK, exist_ok=True)
    local = repo()
    versions = {}
    for _ in range(5):
        seen = tree(versions)
        now = {k: v for k, (v, _) in seen.items()}
        if now == versions:
            break
        versions = now
    kinds = {k: packaging(local, *k, v) for k, (v, _) in seen.items()}
    wanted = {k: t for k, t in kinds.items() if t in ('jar', 'aar', 'bundle')}
    fetch = ''.join(dep(g, a, seen[(g, a)][0], 'aar' if t == 'aar' else 'jar') for (g, a), t in sorted(wanted.items()))
    write(os.path.join(WORK, 'fetch-pom.xml'), pom('flat', 'wordmate-fetch', '1', fetch))
    subprocess.run(MVN + ['-f', os.path.join(WORK, 'fetch-pom.xml'), f'{DEP_PLUGIN}:resolve'], check=True)

    aars = os.path.join(WORK, 'aars')
    shutil.rmtree(aars, ignore_errors=True)
    groups = {'main': '', 'test': ''}
    for (g, a), t in sorted(wanted.items()):
        v, test = seen[(g, a)]
        base = os.path.join(local, *g.split('.'), a, v, f'{a}-{v}')
        scope = 'test' if test else 'main'
        if t != 'aar':
            groups[scope] += dep(g, a, v)
            continue
        flat = f'flat.{g}'
        with zipfile.ZipFile(base + '.aar') as z:
            names = z.namelist()
            jars = [('classes.jar', a)] + [(n, f'{a}-libs-{os.path.basename(n)[:-4]}')
                                           for n in names if n.startswith('libs/') and n.endswith('.jar')]
            for name, art in jars:
                if name not in names:
                    continue
                target = os.path.join(local, *flat.split('.'), art, v)
                os.makedirs(target, exist_ok=True)
                with open(os.path.join(target, f'{art}-{v}.jar'), 'wb') as f:
                    f.write(z.read(name))
                write(os.path.join(target, f'{art}-{v}.pom'), pom(flat, art, v))
                groups[scope] += dep(flat, art, v)
            out = os.path.join(aars, f'{g}__{a}')
            for n in names:
                if n.startswith('res/') or n in ('R.txt', 'AndroidManifest.xml'):
                    z.extract(n, out)
    for scope, deps in groups.items():
        d = os.path.join(local, 'flat', f'wordmate-{scope}', '1')
        write(os.path.join(d, f'wordmate-{scope}-1.pom'), pom('flat', f'wordmate-{scope}', '1', deps))
    print(f'android-deps: {len(wanted)} libraries, {sum(t == "aar" for t in wanted.values())} AARs')


if __name__ == '__main__':
    sys.exit(main())
