// Password inputs whose background tells the strength, by the score of
// PasswordToolbox.checkPasswordStrength: red (weak), yellow (medium), green (high).
function passwordScore(passwd) {
  var n = [0, 0, 0, 0]; // digits, lower case, upper case, anything else
  for (var i = 0; i < passwd.length; i++) {
    var c = passwd.charAt(i);
    if (c > '/' && c < ':') ++n[0];
    else if (c > '@' && c < '[') ++n[2];
    else if (c > '`' && c < '{') ++n[1];
    else ++n[3];
  }
  return Math.min(1.0, (1 + n[0]) * (1 + n[2]) * (1 + n[1]) * (1 + n[3]) / 81.0 / 0.6);
}

function colorPasswordInput(input) {
  var score = passwordScore(input.value);
  input.style.backgroundColor = score > 0.8 ? 'green' : (score > 0.4 ? 'yellow' : 'red');
}

function writePasswordInput(name) {
  document.write('<INPUT TYPE="password" NAME="' + name + '" onkeyup="colorPasswordInput(this)">');
}
