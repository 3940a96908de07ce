"""Adds to the pom's list of built files each file under src/main/java and stubs/ that compiles
together with all it uses: starting from the files without errors in a build/check.sh run, javac
compiles the set alone again and again, dropping the files that show errors, until it is clean.
Usage: python3 build/includes.py /tmp/check-dir"""
import os, re, subprocess, sys

check = sys.argv[1]
roots = ['src/main/java', 'stubs']


def error_files(text):
    return {os.path.normpath(m.group(1)) for m in re.finditer(r'^(\S+\.java):\d+: error', text, re.M)}


files = []
for root in roots:
    for d, _, fs in os.walk(root):
        files += [os.path.normpath(os.path.join(d, f)) for f in fs if f.endswith('.java') and not f.endswith('.2.java')]
bad = error_files(open(os.path.join(check, 'errors.txt'), errors='ignore').read())
cand = sorted(f for f in files if f not in bad)
rfiles = [l.strip() for l in open(os.path.join(check, 'files.txt')) if '/generated-sources/r/' in l]
cp = f"{check}/kotlin/target/classes:target/classes:" + open('target/cp.txt').read().strip()
out = os.path.join(check, 'inc-classes')
while True:
    with open(os.path.join(check, 'inc-files.txt'), 'w') as fh:
        fh.write('\n'.join(cand + rfiles) + '\n')
    subprocess.run(['rm', '-rf', out])
    os.makedirs(out)
    r = subprocess.run(['javac', '-nowarn', '-Xmaxerrs', '100000', '-encoding', 'UTF-8', '-proc:none', '-implicit:none',
                        '-sourcepath', '', '-d', out, '-cp', cp, '@' + os.path.join(check, 'inc-files.txt')],
                       capture_output=True, text=True)
    drop = error_files(r.stdout + r.stderr)
    if r.returncode == 0 or not drop:
        break
    cand = [f for f in cand if f not in drop]
    print(f'dropping {len(drop)}, {len(cand)} left', file=sys.stderr)
good = {os.path.relpath(f, next(rt for rt in roots if f.startswith(rt + '/'))) for f in cand}
pom = open('pom.xml').read()
start = pom.index('<!-- BUILD-LIST-START -->')
end = pom.index('<!-- BUILD-LIST-END -->')
current = set(re.findall(r'<include>([^<]+)</include>', pom[start:end]))
lost = sorted(current - good)
if lost:
    print('IN THE LIST BUT NOT COMPILING NOW:', *lost, sep='\n  ')
allin = sorted(good)
block = '<!-- BUILD-LIST-START -->\n' + ''.join(f'            <include>{f}</include>\n' for f in allin) + '            '
open('pom.xml', 'w').write(pom[:start] + block + pom[end:])
print(f'{len(allin)} files in the build ({len(good - current)} new); {len(files) - len(allin)} stay out')
