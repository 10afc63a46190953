#!/usr/bin/env python3
"""Compiles the app's resources with the libraries' ones through Debian's aapt (the build runs it).

- The app's ids stay those of the committed R.java: a public.xml is made from it.
- Library resources are rewritten where aapt v1 (API 29 framework) rejects them: <id> tags, and
  android: attributes that framework doesn't know (android:lStar and the like).
- The libraries' R classes go to target/generated-sources/aapt; the app's R.java is the committed one.
- Robolectric reads the packaged resources through test_config.properties.
"""
import glob, os, re, shutil, subprocess, sys

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
PACKAGE = 'com.lorvinor.wordmate'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
TARGET = sys.argv[1] if len(sys.argv) > 1 else os.path.join(ROOT, 'target')
OUT = os.path.join(TARGET, 'aapt')
AARS = os.path.join(ROOT, '.android-deps', 'aars')


def known_attrs():
    dump = subprocess.run(['aapt', 'dump', 'resources', FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r'android:attr/(\w+):', dump))


def fix_library(src, dst, attrs):
    unknown = lambda m: m.group(0) if m.group(2) in attrs else ''
    for path in glob.glob(os.path.join(src, 'res', '**', '*'), recursive=True):
        if os.path.isdir(path):
            continue
        target = os.path.join(dst, os.path.relpath(path, os.path.join(src, 'res')))
        os.makedirs(os.path.dirname(target), exist_ok=True)
        if not path.endswith('.xml'):
            shutil.copy(path, target)
            continue
        text = open(path, encoding='utf-8').read()
        text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'<attr name="android:(\w+)"\s*/>', lambda m: m.group(0) if m.group(1) in attrs else '', text)
        text = re.sub(r'(\s)android:(\w+)="[^"]*"', unknown, text)
        text = re.sub(r'<item name="android:(\w+)">[^<]*</item>',
                      lambda m: m.group(0) if m.group(1) in attrs else '', text)
        open(target, 'w', encoding='utf-8').write(text)


def public_xml(path):
    rows, kind = [], None
    for line in open(os.path.join(ROOT, 'src/main/java', *PACKAGE.split('.'), 'R.java')):
        m = re.search(r'class (\w+) \{', line)
        if m and m.group(1) != 'R':
            kind = m.group(1)
        m = re.search(r'int (\w+) = (0x[0-9a-f]+);', line)
        if m:
            rows.append(f'  <public type="{kind}" name="{m.group(1)}" id="{m.group(2)}"/>')
    os.makedirs(os.path.dirname(path), exist_ok=True)
    open(path, 'w').write('<resources>\n' + '\n'.join(rows) + '\n</resources>\n')


def main():
    shutil.rmtree(OUT, ignore_errors=True)
    attrs = known_attrs()
    res_dirs, packages = [], []
    for lib in sorted(os.listdir(AARS)):
        src = os.path.join(AARS, lib)
        manifest = os.path.join(src, 'AndroidManifest.xml')
        pkg = re.search(r'package="([^"]+)"', open(manifest).read()).group(1) if os.path.exists(manifest) else None
        rtxt = os.path.join(src, 'R.txt')
        if pkg and os.path.exists(rtxt) and os.path.getsize(rtxt) and pkg not in packages:
            packages.append(pkg)
        if os.path.isdir(os.path.join(src, 'res')):
            dst = os.path.join(OUT, 'res', lib)
            fix_library(src, dst, attrs)
            if os.path.isdir(dst):
                res_dirs.append(dst)
    public_xml(os.path.join(OUT, 'public', 'values', 'public.xml'))
    gen = os.path.join(OUT, 'r')
    os.makedirs(gen)
    # The tests' merged manifest (the app's, with the activities that test libraries declare) is
    # the one packaged: Robolectric reads the manifest from the package.
    manifest = open(os.path.join(ROOT, 'src/main/AndroidManifest.xml')).read()
    for lib in glob.glob(os.path.join(AARS, '*test-manifest*', 'AndroidManifest.xml')):
        activities = ''.join(re.findall(r'<activity[^>]*/>', open(lib).read(), re.S))
        manifest = manifest.replace('</application>', activities + '</application>')
    open(os.path.join(OUT, 'AndroidManifest.xml'), 'w').write(manifest)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', os.path.join(OUT, 'AndroidManifest.xml'),
           '-S', os.path.join(ROOT, 'src/main/res'), '-S', os.path.join(OUT, 'public', )]
    for d in res_dirs:
        cmd += ['-S', d]
    cmd += ['-I', FRAMEWORK, '-F', os.path.join(OUT, 'app.ap_'), '-J', gen,
            '--extra-packages', ':'.join(packages), '--output-text-symbols', OUT]
    subprocess.run(cmd, check=True)
    sources = os.path.join(TARGET, 'generated-sources', 'aapt')
    shutil.rmtree(sources, ignore_errors=True)
    own = os.path.join(*PACKAGE.split('.'))
    for path in glob.glob(os.path.join(gen, '**', 'R.java'), recursive=True):
        rel = os.path.relpath(path, gen)
        if os.path.dirname(rel) != own:
            os.makedirs(os.path.join(sources, os.path.dirname(rel)), exist_ok=True)
            shutil.copy(path, os.path.join(sources, rel))
    config = os.path.join(TARGET, 'generated-test-resources', 'aapt', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    open(os.path.join(config, 'test_config.properties'), 'w').write(
        f'android_merged_manifest={OUT}/AndroidManifest.xml\n'
        f'android_resource_apk={OUT}/app.ap_\n'
        f'android_custom_package={PACKAGE}\n')


if __name__ == '__main__':
    sys.exit(main())
