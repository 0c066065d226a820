// 后端替身两个抽奖页（turntable、topic_raffle）共用的脚本：抽一次，中奖后交给应用的 JS 接口。
function draw() {
  var button = document.getElementById('draw');
  button.disabled = true;
  var xhr = new XMLHttpRequest();
  xhr.open('GET', '/mei/api/v1/login_raffle/draw' + location.search);
  xhr.onload = function () {
    var answer = JSON.parse(xhr.responseText);
    var text = document.getElementById('result');
    if (answer.result.code !== '0') {
      text.textContent = answer.result.message;
      return;
    }
    if (answer.data.won === 1) {
      text.textContent = '恭喜您抽中：' + answer.data.prize_name;
      if (window.android) {
        window.android.prizeResult(answer.data.prize_name, String(answer.data.created_at), String(answer.data.prize_id));
      }
    } else {
      text.textContent = '谢谢参与，下次再来吧';
    }
  };
  xhr.onerror = function () {
    document.getElementById('result').textContent = '网络异常，请稍后再试';
    button.disabled = false;
  };
  xhr.send();
}
function record() {
  if (window.android) {
    window.android.startPrizeRecord();
  }
}
