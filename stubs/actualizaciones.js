// Stand-in for the update and error server behind https://actualizaciones.example: serves the
// files of a folder under /descargas/ (android.json and the apk) and keeps each POST to
// /api/error.php as a file in <folder>/errores, answering {"ok":true}.
// Usage: node stubs/actualizaciones.js <folder> <certificate.p12> [port]
const https = require('https');
const fs = require('fs');
const path = require('path');

const [carpeta, certificado, puerto = '443'] = process.argv.slice(2);

https.createServer({ pfx: fs.readFileSync(certificado), passphrase: 'cambiame' }, (req, res) => {
  const url = new URL(req.url, 'https://actualizaciones.example');
  if (req.method === 'POST' && url.pathname === '/api/error.php') {
    const partes = [];
    req.on('data', (p) => partes.push(p));
    req.on('end', () => {
      const errores = path.join(carpeta, 'errores');
      fs.mkdirSync(errores, { recursive: true });
      fs.writeFileSync(path.join(errores, Date.now() + '.json'), Buffer.concat(partes));
      res.writeHead(200, { 'Content-Type': 'application/json' });
      res.end('{"ok":true}');
    });
    return;
  }
  const archivo = path.join(carpeta, path.normalize(url.pathname.replace(/^\/descargas\//, '/')));
  if (req.method !== 'GET' || !url.pathname.startsWith('/descargas/') || !fs.existsSync(archivo)) {
    res.writeHead(404);
    res.end();
    return;
  }
  res.writeHead(200);
  fs.createReadStream(archivo).pipe(res);
}).listen(Number(puerto), () => console.log('actualizaciones.example en el puerto', puerto, 'sirve', carpeta));
